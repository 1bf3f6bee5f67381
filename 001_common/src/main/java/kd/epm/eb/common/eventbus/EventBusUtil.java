/*
 * Wraps one static Guava AsyncEventBus named "eb" that dispatches on EpmThreadPools.EVENT_POOL, so
 * asyncPost returns before any subscriber runs. A subscriber receives only events posted after its
 * register call, and unregister stops further delivery.
 */
package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import kd.epm.eb.common.thread.EpmThreadPools;

/**
 * 进程内事件总线：订阅者（带 @Subscribe 方法的对象）注册后，在事件线程池中异步收到投递的事件
 */
public class EventBusUtil {

    private static final EventBus BUS = new AsyncEventBus("eb", EpmThreadPools.EVENT_POOL::execute);

    public static void register(Object subscriber) {
        BUS.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        BUS.unregister(subscriber);
    }

    public static void asyncPost(Object event) {
        BUS.post(event);
    }
}
