// Stand-in for the host platform's ServiceFactory: gives the stand-in implementation of a service interface (the
// class named like it with "Impl" appended, in its package).
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        try {
            return serviceClass.cast(Class.forName(serviceClass.getName() + "Impl").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in service for " + serviceClass.getName(), e);
        }
    }
}
