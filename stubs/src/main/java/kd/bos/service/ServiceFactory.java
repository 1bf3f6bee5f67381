// Stand-in for the host platform's ServiceFactory: gives the stand-in implementation of a service interface (the
// class named like it with "Impl" appended, in its package); a service asked for by its short name is looked up among
// the interfaces registered below.
package kd.bos.service;

public class ServiceFactory {

    private static final String[] NAMED = {"kd.bos.coderule.api.ICodeRuleService"};

    public static Object getService(String serviceName) {
        for (String name : NAMED) {
            if (name.endsWith("." + serviceName)) {
                try {
                    return getService(Class.forName(name));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no stand-in service named " + serviceName);
    }

    public static <T> T getService(Class<T> serviceClass) {
        try {
            return serviceClass.cast(Class.forName(serviceClass.getName() + "Impl").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in service for " + serviceClass.getName(), e);
        }
    }
}
