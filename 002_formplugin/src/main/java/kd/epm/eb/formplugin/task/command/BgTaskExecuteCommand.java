/*
 * Base class for toolbar commands that follow a template-method flow. execute stores the plugin,
 * its view and the view's page cache in fields, runs the subclass's doExecute, and then runs
 * afterExecute in a finally block.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 页面工具栏命令：beforeExecute 取得页面，doExecute 执行，afterExecute 收尾
 */
public abstract class BgTaskExecuteCommand {

    protected IBgTaskExecutePlugin formPlugin;

    protected IFormView formView;

    protected IPageCache pageCache;

    /**
     * 依次执行 beforeExecute、doExecute、afterExecute；doExecute 出错时 afterExecute 仍执行
     */
    public void execute(IBgTaskExecutePlugin formPlugin) {
        // beforeExecute runs outside the try, so if it throws, neither doExecute nor afterExecute
        // runs.
        beforeExecute(formPlugin);
        try {
            doExecute(formPlugin);
        } finally {
            afterExecute(formPlugin);
        }
    }

    /**
     * Subclasses that override this must call it, or the protected fields stay null in doExecute.
     */
    public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = formView.getPageCache();
    }

    public abstract void doExecute(IBgTaskExecutePlugin formPlugin);

    /**
     * No-op hook; it runs even after doExecute throws, so cleanup placed here always happens once
     * doExecute has started.
     */
    public void afterExecute(IBgTaskExecutePlugin formPlugin) {
    }
}
