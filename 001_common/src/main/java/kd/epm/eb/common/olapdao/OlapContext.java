/*
 * Each thread sees only the context it set itself. get returns null on a thread that never called
 * set.
 */
package kd.epm.eb.common.olapdao;

/**
 * 当前线程的写数上下文，写数命令的审计信息从这里取事件
 */
public class OlapContext {

    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }
}
