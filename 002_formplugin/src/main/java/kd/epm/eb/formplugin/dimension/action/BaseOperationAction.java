/*
 * Holds the shared state and default lifecycle for a dimension operation. That state is the view,
 * plugin, data model, page cache and dimension info given at construction, plus flags that record
 * whether the pre-check and the action ran. Callers run beforeAction, then doAction and
 * afterAction. beforeAction sets its flag true and clears it when no member is selected or the
 * verifier rejects, so overriding classes call it first and then read isBeforeAction. Operation
 * log entries are tagged with the form's app id and either the data entity name or the openapi
 * marker.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;
import kd.epm.eb.formplugin.dimension.action.verification.VerificationBuild;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

/**
 * 维度-操作基础Action
 * <p>
 * 本类负责设置视图，表单插件，数据模型，页面缓存
 * 提供基础操作的方法，前置验证，操作处理，返回结果
 * 默认添加-操作基础校验
 */
public class BaseOperationAction implements IAction{

    protected static final Log log = LogFactory.getLog(BaseOperationAction.class);

    /**
     * Page id that marks a call coming through the open API; getBizEntityNumber returns it instead
     * of an entity name, and subclasses compare against it to throw an exception rather than show
     * a tip.
     */
    protected static final String OPENAPI = "openapi";

    /**
     * 功能命令按钮-操作记录点击值
     */
    private String setActionKey = null;
    @Override
    public void setActionKey(String setActionKey) {
        this.setActionKey = setActionKey;
    }
    @Override
    public String getActionKey() {
        return setActionKey;
    }

    @Getter
    @Setter
    private String permKey = null;

    /**
     * Lombok generates only a protected setter here, so just this class and its subclasses can
     * change the pre-check outcome that isBeforeAction reports.
     */
    @Setter(AccessLevel.PROTECTED)
    private boolean beforeAction = false;
    @Override
    public boolean isBeforeAction() {
        return beforeAction;
    }

    @Setter(AccessLevel.PROTECTED)
    private boolean doAction = false;
    protected boolean isDoAction() {
        return doAction;
    }

    @Getter
    @Setter
    private boolean callBack = false;

    /**
     * 回调参数
     */
    @Setter
    @Getter
    private Object[] actionParams;

    /**
     * 操作日志统计对象
     */
    @Setter
    private LogStats stats = null;
    protected LogStats getStats(){
        return stats;
    }

    private final IFormView view;
    protected IFormView getView(){
        return view;
    }

    private final IFormPlugin plugin;
    protected IFormPlugin getPlugin(){
        return plugin;
    }

    private final IDataModel dataModel;
    protected IDataModel getDataModel(){
        return dataModel;
    }

    private final IPageCache pageCache;
    protected IPageCache getPageCache(){
        return pageCache;
    }

    @Getter
    private final DimManagerInfo dimInfo;

    /**
     * 模型缓存对象，模型变化时重新获取
     */
    private IModelCacheHelper modelCache = null;
    /**
     * Keeps one helper per instance and asks ModelCacheContext again only when a different model
     * is requested.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId) {
        // For example, with a helper cached for model 1 and a request for model 2, compareTo is
        // nonzero and the helper for model 2 replaces it; a null cache is always filled on first
        // use.
        if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) !=0 ){
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }

    public BaseOperationAction(@NotNull IFormView view,
                               @NotNull IFormPlugin plugin,
                               @NotNull IDataModel dataModel,
                               @NotNull IPageCache pageCache,
                               @NotNull DimManagerInfo dimInfo){
        this.view = view;
        this.plugin = plugin;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
        this.dimInfo = dimInfo;
    }


    /**
     * The flag is set true first and each failing check sets it back to false, so after this call
     * isBeforeAction tells whether the action may go on.
     */
    public void beforeAction(){
        setBeforeAction(true);
        //当前成员id
        long selectMemberId = getDimInfo().getMember().getId();
        if(IDUtils.isNull(selectMemberId)){
            getView().showTipNotification(ResManager.loadKDString("请先选择成员行。", "DimensionManagerList_13", "epm-eb-formplugin"));
            setBeforeAction(false);
            return;
        }
        //获取验证器，并验证
        IVerification verification = getVerification();
        // A null verifier means no extra validation is needed, and the flag stays true.
        if (verification != null && !verification.verification()){
            setBeforeAction(false);
        }
    }

    public void doAction(){
        setDoAction(true);
    }

    public void afterAction(){
    }

    /**
     * 返回verification对象为null，表示不需要验证器验证
     *
     * @return 验证器
     */
    public IVerification getVerification(){
        return VerificationBuild.of(getDimInfo(), this, getPlugin(), getView(), getPageCache());
    }

    public String getResult(){
        return null;
    }

    protected void writeLog(String opName, String opDescription){
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }

    protected String getBizAppId(){
        return getView().getFormShowParameter().getAppId();
    }

    protected String getBizEntityNumber(){
        // When the page id is the openapi marker there is no form entity to name, so the marker
        // itself is logged as the entity number.
        if(OPENAPI.equals(getView().getPageId())){
            return OPENAPI;
        }else{
            return getDataModel().getDataEntityType().getName();
        }
    }
}
