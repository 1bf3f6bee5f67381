/*
 * Defines the string codes used to report budget-control outcomes, plus static helpers that either
 * throw a KDBizException carrying one of those codes or return localized message text without
 * throwing. Each throwing helper pairs one code constant with a resource key and default Chinese
 * text, loaded through ResManager or ResourceUtils, so callers can branch on the ErrorCode while
 * users see the localized message. The String-returning builders format model, dimension and
 * member details as "number - name". Their result can be passed to notExistMember,
 * errorOutOfBalance or erorrOther, which use a caller's message as given. The class holds only
 * constants and every method is static, so no call order is required.
 */
package kd.epm.eb.common.resource;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Every throwing helper is declared void but never returns normally, so code after such a call
 * never runs. The compiler cannot see that, so a caller that must end a branch still needs its own
 * return or throw after the call.
 */
public class ControlException {
    //常见
    public static final String DONTCONTROL_FM = "dont-control-fm";
    /**
     * No method in this class throws the dont-control or success codes. They are plain values, so
     * any caller that compares against them depends on their exact text.
     */
    public static final String DONTCONTROL_PROCESS_SCHEME = "dont-control-process-scheme";
    public static final String SUCCESS_NO_MODEL = "success-no-model";//体系为空，不进行预算控制
    public static final String SUCCESS_EMPTY_PARAMS = "success-empty-params";//维度匹配规则参数为空，直接返回成功
    public static final String SUCCESS = "success";//成功
    public static final String SUCCESS_CHECK_IDEMPOTENT = "success-check-idempotent";//成功，幂等校验通过。

    public static final String ERROR_CONTROL_PARAMETER = "error-control-parameter";//预算控制参数为空

    public static final String ERROR_DYNAMIC_OBJECT = "error-dynamic-object";//业务单据对象或者业务单据数据类型为空

    public static final String ERROR_BIZ_ENTITY_NUMBER = "error-biz-entity-number";//业务对象编码为空

    public static final String ERROR_BIZ_NUMBER = "error-biz-number";//业务单据编码为空（number）

    public static final String ERROR_ORG_NULL = "error-org-null";//业务单据的默认控制组织在业务单元上不存在

    public static final String ERROR_ORG_NOT_EXIST = "error-org-not-exist";//组织在业务单元上不存在

    public static final String ERROR_ORG_NUMBER_NAME = "error-org-number-name";//组织在业务单元上不存在, 名称为xx, 编码为xx的组织

    public static final String ERROR_BIZ_ID = "error-biz-id";//业务对象ID为空

    public static final String ERROR_MAPPING_ID = "error-mapping-id";//基础服务未配置映射

    public static final String ERROR_OPERATION = "error-operation";//业务方法为空

    public static final String ERROR_BIZ_TIME = "error-biz-time";//错误的业务时间属性

    public static final String ERROR_LOCK = "error-lock";//预算申请锁失败

    public static final String ERROR_CONTROL_LOCK = "error-control-lock";//预算控制申请锁失败

    public static final String ERROR_BIZ_MODEL = "error-biz-model";//体系或者体系维度为空

    public static final String ERROR_NO_DEFAULT_BIZPROP = "error-no-default-bizprop";//没有设置默认业务属性

    public static final String ERROR_NO_DEFAULT_BIZ_ORGUNITPROP = "error-no-default-biz-orgunitprop";//没有设置默认组织属性

    public static final String ERROR_DEFAULT_BIZ_ORGUNITPROP = "error-default-biz-orgunitprop";//默认的组织属性不能是多组织属性

    public static final String ERROR_NOT_DEFAULT_BIZTIMEPROP = "error-not-default-biztimeprop";//当前业务单据没有业务时间属性

    public static final String ERROR_BIZ_TIMEPROP = "error-biz-timeprop";//默认的业务时间属性不是日期类型

    public static final String ERROR_PROP_VALUE_IS_NULL = "error-prop-value-is-null";//配置属性值为空

    public static final String ERROR_PROP_VALUE_IS_NULL_OTHER = "error-prop-value-is-null-other";//单据属性值为空

    public static final String ERROR_NOT_DIMENSION_MAPPING = "error-not-dimension-mapping";//没有设置维度匹配规则

    public static final String ERROR_NOT_DIMENSION_MAPPING_BY_LOANBILL = "error-not-dimension-mapping-by-loanbill";//没有设置维度匹配规则

    public static final String EROR_EXIST_MORE_MODEL = "error-exist-more-model";//预算控制里存在多个启用的控制体系

    public static final String ERROR_NOT_EXIST_MEMBER = "error-not-exist-member";//指定成员在维度中不存在

    public static final String ERROR_NOT_PROCESSSET= "error-not-processset";//没有设置预算控制过程方案

    public static final String ERROR_PROCESSSET = "error-processset"; //没有设置预算控制过程参数

    public static final String ERROR_NOT_CONTROL_PROCESS = "error-not-control-process"; //未匹配到启用的预算控制过程方案

    public static final String ERROR_ENTRYDC = "error-entrydc"; //凭证分录方向属性不正确或为空

    public static final String ERROR_NOT_DEFAULT_RULE = "error-not-default-rule"; //没有设置预算控制默认规则

    public static final String ERROR_NOT_CONTROL_VERSION = "error-not-control-version"; //已选期间未查询到生效的控制版本

    public static final String ERROR_NOT_CONTROL_VERSION_DIM = "error-not-control-version-dim"; //没有找到体系或者体系没有启用控制版本设置或者没有配置控制维度设置

    public static final String ERROR_CONNECT_OLAP_FAIL = "error-connect-olap-fail"; //查询多维数据库失败，请检查配置

    public static final String ERROR_MORE_CONTROL_TABLE = "error-more-control-table"; //当前单据存在多张控制记录表数据，不能进行关闭操作，请检查。

    public static final String ERROR_QUERY_TARGET = "error-query-target"; //查询下游单据发生异常

    public static final String ERROR_ER_LOANBILL = "error-er-loanbill"; //没有从业务单据上读取到关联的上游单据信息

    /**
     * Unlike the other codes, this one is not a lowercase hyphenated key. errorOutOfBalance is the
     * only method here that throws it, and it uses a caller-built message rather than loaded text.
     */
    public static final String ERROR_BEYOND_BUDGET = "EB090001"; //预算余额不足

    public static final String ERROR_EXIST_WRITE_OFF = "error-exist-write-off"; //下游单据已经有对当前单据的冲减记录

    public static final String ERROR_NO_CONTROL_DIMENSION = "error-no-control-dimension";//当前预算体系没有设置控制纬度

    public static final String ERROR_ORG_NO_DYNAMIC_OBJECT = "error-org-no-dynamic-object";//组织字段不是动态基础资料

    public static final String ERROR_NOT_EXIST_RECORD_MEMBER = "error-not-exist-record-member";//预算控制记录设置成员错误

    public static final String ERROR_GET_RECORD_MEMBER_DIMENSION_NULL = "error-get-record-member-dimension-null";//预算控制记录返回成员-维度为空

    public static final String ERROR_GET_RECORD_MEMBER_NULL = "error-get-record-member-null";//预算控制记录返回成员-成员为空

    public static final String ERROR_REMOVE_RECORD_MEMBER = "error-remove-record-member";//预算控制记录删除-维度为空

    public static final String ERROR_NULL_CONTROL_SCHEME = "error-null-control-scheme";//预算单据映射配置为空

    public static final String ERROR_MAPPING_MEMBER_NULL = "error-mapping-member-null";//维度匹配规则成员为空

    public static final String ERROR_CONTROL_SCHEME_CONDITION = "error-control-scheme-condition";//维度匹配规则适用条件解析不正确

    public static final String ERROR_WRITEOFF_ENTITY = "error-writeoff-entity";//冲销配置

    public static final String ERROR_WRITEOFF_TYPE = "error-writeoff-type";//冲销配置

    public static final String ERROR_WRITEOFF_VALUE = "error-writeoff-value";//冲销配置

    public static final String ERROR_QUERY_RECORD_MEMBER = "error-query-record-member";//控制记录查询维度成员为空

    /**
     * Both erorrOther overloads use this code. One takes its message from the caller, the other
     * from a Throwable.
     */
    public static final String ERROR_OTHER = "error-other";//其它异常



    /**
     * The throws clause only documents the unchecked KDBizException; the helpers below behave the
     * same without it. loadKDString receives the default text, the resource key and the project,
     * and the key and project together pick the localized message.
     */
    public static void errorControlParameter() throws KDBizException{
        throw new KDBizException(new ErrorCode(ERROR_CONTROL_PARAMETER, ResManager.loadKDString("预算控制参数为空", "ResourceUtils_0", "epm-eb-common")));
    }

    public static void errorDynamicObject(){
        throw new KDBizException(new ErrorCode(ERROR_DYNAMIC_OBJECT, ResManager.loadKDString("业务单据对象或者业务单据数据类型为空", "ResourceUtils_1", "epm-eb-common")));
    }

    public static void errorBizEntityNumber(){
        throw new KDBizException(new ErrorCode(ERROR_BIZ_ENTITY_NUMBER, ResManager.loadKDString("业务对象编码为空（entityNumber）", "ResourceUtils_2", "epm-eb-common")));
    }

    public static void errorBizNumber(){
        throw new KDBizException(new ErrorCode(ERROR_BIZ_NUMBER, ResManager.loadKDString("业务单据编码为空（number）", "ResourceUtils_3", "epm-eb-common")));
    }

    /**
     * The code depends on whether an organization object was found. A non-null bizOrg gives
     * ERROR_ORG_NOT_EXIST with its number field in the text, while null gives ERROR_ORG_NULL,
     * which mentions only the document's default control organization.
     */
    public static void errorOrg(DynamicObject bizOrg){
        if(bizOrg!=null){
            throw new KDBizException(new ErrorCode(ERROR_ORG_NOT_EXIST, ResManager.loadResFormat("业务单元里不存在编码为（%1）的组织", "ResourceUtils_5", "epm-eb-common", bizOrg.getString("number"))));
        }else {
            throw new KDBizException(new ErrorCode(ERROR_ORG_NULL, ResManager.loadKDString("业务单据的默认控制组织在业务单元上不存在", "ResourceUtils_7", "epm-eb-common")));
        }
    }

    //业务单元里不存在, 名称为xx, 编码为xx的组织
    public static void errorOrgNumberAndName(String orgName, String orgNumber){
        // orgName fills %1 and orgNumber fills %2, in that order, through loadResFormat.
        throw new KDBizException(new ErrorCode(ERROR_ORG_NUMBER_NAME, ResManager.loadResFormat("业务单元里不存在名称为（%1），编码为（%2）的组织", "ResourceUtils_8", "epm-eb-common", orgName, orgNumber)));
    }

    /**
     * Same split as the DynamicObject overload, keyed on the number string. Null gives
     * ERROR_ORG_NULL, and any non-null value, even an empty one, gives ERROR_ORG_NOT_EXIST with
     * that value in the text.
     */
    public static void errorOrg(String bizOrgNumber){
        if(bizOrgNumber!=null){
            throw new KDBizException(new ErrorCode(ERROR_ORG_NOT_EXIST, ResManager.loadResFormat("业务单元里不存在编码为（%1）的组织", "ResourceUtils_5", "epm-eb-common", bizOrgNumber)));
        }else {
            throw new KDBizException(new ErrorCode(ERROR_ORG_NULL, ResManager.loadKDString("业务单据的默认控制组织在业务单元上不存在", "ResourceUtils_7", "epm-eb-common")));
        }
    }

    public static void errorBizId(){
        throw new KDBizException(new ErrorCode(ERROR_BIZ_ID, ResManager.loadKDString("业务对象ID为空（bizId）", "ResourceUtils_11", "epm-eb-common")));
    }

    public static void errorMappingId(){
        throw new KDBizException(new ErrorCode(ERROR_MAPPING_ID, ResManager.loadKDString("基础服务未配置映射", "ResourceUtils_12", "epm-eb-common")));
    }

    public static void errorOperation(){
        throw new KDBizException(new ErrorCode(ERROR_OPERATION, ResManager.loadKDString("业务方法为空（operation）", "ResourceUtils_13", "epm-eb-common")));
    }

    public static void errorBizTime(String bizTimeProp, Object propValue){
        // A null propValue is shown as an empty string instead of being passed as null. A non-null
        // value is rendered with its own toString.
        throw new KDBizException(new ErrorCode(ERROR_BIZ_TIME, ResManager.loadResFormat("错误的业务时间属性。业务属性（%1），业务属性值（%2）。", "ResourceUtils_14", "epm-eb-common", bizTimeProp, propValue!=null?propValue.toString():"")));
    }

    public static void errorLock(){
        throw new KDBizException(new ErrorCode(ERROR_LOCK, ResManager.loadKDString("预算申请锁失败，请稍后再尝试。", "ResourceUtils_17", "epm-eb-common")));
    }

    public static void errorControlLock(){
        // ERROR_LOCK and ERROR_CONTROL_LOCK are separate codes, so callers can tell a failed
        // budget request lock from a failed control lock. Both texts ask the user to try again
        // later.
        throw new KDBizException(new ErrorCode(ERROR_CONTROL_LOCK, ResManager.loadKDString("预算控制申请锁失败，请稍后再尝试。", "ResourceUtils_18", "epm-eb-common")));
    }

    public static void errorBizModel(){
        throw new KDBizException(new ErrorCode(ERROR_BIZ_MODEL, ResManager.loadKDString("体系或者体系维度为空", "ResourceUtils_19", "epm-eb-common")));
    }

    public static void notDefaultBizProp(String entityNumber){
        // Uses ResourceUtils.loadString instead of ResManager, supplying the entity number for %1.
        // The other ResourceUtils-based helpers below follow the same pattern with their own
        // arguments.
        throw new KDBizException(new ErrorCode(ERROR_NO_DEFAULT_BIZPROP, ResourceUtils.loadString("预算控制没有注册业务单据（%1）的默认属性值。", "ResourceUtils_20", "epm-eb-common", entityNumber)));
    }

    public static void notDefaultBizOrgUnitProp(){
        throw new KDBizException(new ErrorCode(ERROR_NO_DEFAULT_BIZ_ORGUNITPROP, ResManager.loadKDString("当前业务单据没有设置默认的组织属性。", "ResourceUtils_21", "epm-eb-common")));
    }

    public static void errorDefaultBizOrgUnitProp(){
        // notDefaultBizOrgUnitProp reports that no organization property is set, while this method
        // reports one that is set but is a multi-organization property. The distinct codes let
        // callers react to each case separately.
        throw new KDBizException(new ErrorCode(ERROR_DEFAULT_BIZ_ORGUNITPROP, ResManager.loadKDString("当前业务单据的默认的组织属性不能使用多组织属性。", "ResourceUtils_22", "epm-eb-common")));
    }

    public static void notDefaultBizTimeProp(){
        throw new KDBizException(new ErrorCode(ERROR_NOT_DEFAULT_BIZTIMEPROP, ResManager.loadKDString("当前业务单据没有设置默认的业务时间属性!", "ResourceUtils_23", "epm-eb-common")));
    }

    public static void errorBizTimeProp(){
        // Pairs with notDefaultBizTimeProp: that method reports a missing time property, and this
        // one reports a time property that exists but is not a date type.
        throw new KDBizException(new ErrorCode(ERROR_BIZ_TIMEPROP, ResManager.loadKDString("当前业务单据默认的业务时间属性不是日期类型!", "ResourceUtils_24", "epm-eb-common")));
    }

    public static void propValueIsNull(String propName){
        // This overload names the offending field and uses ERROR_PROP_VALUE_IS_NULL. The
        // no-argument overload below uses ERROR_PROP_VALUE_IS_NULL_OTHER, so the two cases can be
        // told apart by code.
        throw new KDBizException(new ErrorCode(ERROR_PROP_VALUE_IS_NULL, ResourceUtils.loadString("维度匹配规则业务字段（%1）属性值为空，请检查业务单据数据、维度匹配规则是否正确。", "ResourceUtils_25", "epm-eb-common", propName)));
    }

    public static void propValueIsNull(){
        throw new KDBizException(new ErrorCode(ERROR_PROP_VALUE_IS_NULL_OTHER, ResManager.loadKDString("业务对象传入的属性值为空，请检查业务单据上的数据或者维度匹配规则配置是否正确", "ResourceUtils_27", "epm-eb-common")));
    }

    public static void notDimensionMapping(BizModel bizModel, String entityNumber){
        // bizModel must be non-null, because getName is called while the message is built. A null
        // model raises NullPointerException before this KDBizException is created.
        throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING, ResourceUtils.loadString("没有找到体系（%1）的维度匹配规则或者适用条件不满足，请检查配置是否正确。单据类型编码（%2）", "ResourceUtils_28", "epm-eb-common", bizModel.getName(), entityNumber)));
    }

    public static void notDimensionMappingByLoanBill(String entityNumber, BizModel bizModel, BizOrgUnit bizOrgUnit){
        // A null creator is replaced by an empty string. bizModel and bizOrgUnit are dereferenced
        // directly, though, so both must be non-null for this coded exception to be raised.
        throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING_BY_LOANBILL, ResourceUtils.loadString("目标单据(%1)没有设置维度匹配规则。体系（%2），创建人（%3），组织（%4）", "ResourceUtils_44", "epm-eb-common", entityNumber, bizModel.getName(), bizModel.getCreator()!=null?bizModel.getCreator():"",bizOrgUnit.getName())));
    }

    public static void notDimensionMapping(){
        // Shares ERROR_NOT_DIMENSION_MAPPING with the two-argument overload, so the code alone
        // does not show whether model and entity details were known. Only the message text
        // differs.
        throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING, ResManager.loadResFormat( "没有设置维度匹配规则。", "ResourceUtils_28", "epm-eb-common")));
    }

    public static void notDefaultRule(BizModel bizModel){
        // bizModel must be non-null, since its name is read before the exception is built.
        throw new KDBizException(new ErrorCode(ERROR_NOT_DEFAULT_RULE, ResourceUtils.loadString("体系（%1）没有设置默认的预算控制方式。", "ResourceUtils_31", "epm-eb-common", bizModel.getName())));
    }

    public static void notProcessSet(String modelName, String orgUnitNumber){
        // modelName fills %1 and orgUnitNumber fills %2.
        throw new KDBizException(new ErrorCode(ERROR_NOT_PROCESSSET, ResourceUtils.loadString("没有设置预算控制过程方案。体系（%1），组织编码（%2）。",  "ResourceUtils_33", "epm-eb-common", modelName, orgUnitNumber)));
    }

    // 指定成员在预算体系的维度中不存在的提示信息
    public static String notExistByMember(Dimension dim, BizModel bizModel, Member member) {
        if (dim == null || bizModel == null || member == null) {
            // Null input is rejected with a bare KDBizException that carries no ErrorCode. The
            // other message builders below use the same kind of guard.
            throw new KDBizException("model or dimension or member is null.");
        }

        // 体系展示为：模型编号 - 模型名称
        String showModel = bizModel.getNumber()+" - "+bizModel.getName();
        // 获取维度成员（成员编号-成员名称），若成员名称为空，则拼接成员编号。
        String showMember = member.getNumber();
        // Example: model number M01 with name Budget gives "M01 - Budget". Member number 1001 with
        // an empty name stays "1001", and with the name Travel it becomes "1001 - Travel".
        if (StringUtils.isNotEmpty(member.getName())) {
            showMember += " - "+member.getName();
        }

        // Returns the text instead of throwing. A caller can pass it to notExistMember to raise it
        // under ERROR_NOT_EXIST_MEMBER.
        return ResourceUtils.loadString("预算体系（%1）维度管理-%2下指定成员（%3）不存在，请添加。",  "ResourceUtils_36", "epm-eb-common",
                showModel, dim.getName(), showMember);
    }

    /**
     * 抛出指定成员不存在的异常
     * @param memberMsg 异常信息
     */
    public static void notExistMember(String memberMsg) {

        // memberMsg is used as the message with no resource lookup. Any localization therefore
        // happens in whatever built the text, such as notExistByMember or notExistByMember1.
        throw new KDBizException(new ErrorCode(ERROR_NOT_EXIST_MEMBER, memberMsg));
    }

    /**
     * 业务基础资料在预算体系的维度中匹配不到成员的提示信息
     */
    public static String notExistByMemberFirst(List<String> dimNames, BizModel bizModel) {
        if (dimNames == null || bizModel == null) {
            throw new KDBizException("model or dimension is null.");
        }

        // 体系展示为：模型编号 - 模型名称
        String showModel = bizModel.getNumber()+" - "+bizModel.getName();
        // 拼接维度名称
        String showDimName = StringUtils.join(dimNames, "、");

        return ResourceUtils.loadString("业务基础资料在预算体系（%1）的%2维度中匹配不到成员，请检查。",  "ResourceUtils_46", "epm-eb-common",
                showModel, showDimName);
    }

    // 格式化成：编码 - 名称，若名称为空，则为编码。
    public static String memberNameAndNumberFormat(Member member) {
        if (member == null) {
            throw new KDBizException("member is null.");
        }

        // 获取维度成员（成员编号-成员名称），若成员名称为空，则拼接成员编号。
        String showMember = member.getNumber();
        // Same number-then-name rule as notExistByMember, available to callers that build their
        // own messages. Only a null member is rejected.
        if (StringUtils.isNotEmpty(member.getName())) {
            showMember += " - "+member.getName();
        }

        return showMember;
    }

    //格式化成：超额+超额值，如：超额10.00
    public static String beyondBalanceValueMessage(String balanceValue){
        // String.format puts balanceValue into the %s of the localized template. For "10.00", the
        // result is that template with 10.00 inserted. The value is used as given, with no
        // rounding or number formatting.
        return String.format(ResManager.loadKDString( "超额%s", "ResourceUtils_56", "epm-eb-common"), balanceValue);
    }

    // 格式化成：序号.匹配不到维度成员：成员1，成员2。
    public static String notExistMemberByDim(int index, String dimName, List<String> noExistMemNumbers) {
        if (noExistMemNumbers == null) {
            throw new KDBizException("member is null.");
        }
        // index, dimName and the member list joined by a full-width comma fill %1, %2 and %3. For
        // example, index 2, dimension Account and members A01 and A02 produce an item numbered 2
        // that lists A01，A02. Only the list is null-checked.
        return ResourceUtils.loadString("%1.匹配不到%2成员：%3。", "ResourceUtils_47",
                "epm-eb-common", index, dimName, StringUtils.join(noExistMemNumbers, "，"));
    }

    /**
     * （检测到您指定的“成员”在模型中匹配到非明细“成员”。）
     */
    public static String notLeafByMemberFirst(List<String> dimNames, BizModel bizModel) {
        if (dimNames == null || bizModel == null) {
            throw new KDBizException("model or dimension is null.");
        }

        // 体系展示为：模型编号 - 模型名称
        String showModel = bizModel.getNumber()+" - "+bizModel.getName();
        // 拼接维度名称
        String showDimName = StringUtils.join(dimNames, "、");

        // Mirrors notExistByMemberFirst, with the same null check and formatting. The difference
        // is that it reports members matched at a non-leaf level rather than members that matched
        // nothing.
        return ResourceUtils.loadString("业务基础资料在预算体系（%1）的%2维度中匹配到非明细成员，请检查。",  "ResourceUtils_48", "epm-eb-common",
                showModel, showDimName);
    }

    /**
     * （检测到您指定的“成员”在模型中匹配到非明细“成员”。）
     * @param index 序号
     * @param dimName 维度名称
     * @param notLeafMembers 非明细成员
     */
    public static String notLeafMemberByDim(int index, String dimName, List<String> notLeafMembers) {
        if (notLeafMembers == null) {
            throw new KDBizException("member is null.");
        }

        // Produces one numbered detail line per dimension, in the same shape as
        // notExistMemberByDim, for use after the header from notLeafByMemberFirst.
        return ResourceUtils.loadString("%1.匹配到的%2非明细成员：%3。",  "ResourceUtils_49", "epm-eb-common",
                index, dimName, StringUtils.join(notLeafMembers, "，"));

    }

    public static String outOfBalanceByBg(BizModel bizModel) {
        if (bizModel == null) {
            throw new KDBizException("model is null.");
        }

        // 体系展示为：模型编号 - 模型名称
        String showModel = bizModel.getNumber()+" - "+bizModel.getName();
        // Returns the header text for an insufficient-balance report. A caller can add detail
        // lines and raise the whole text with errorOutOfBalance.
        return ResourceUtils.loadString("预算体系（%1）以下可用预算余额不足，请检查。", "ResourceUtils_50", "epm-eb-common",
                showModel);
    }

    /**
     * 指定成员Id在预算体系的维度中不存在的提示信息
     */
    public static String notExistByMember1(Dimension dim, BizModel bizModel, Long memId) {
        if (dim == null || bizModel == null || memId == null) {
            throw new KDBizException("model or dimension or member is null.");
        }

        // 体系展示为：模型编号 - 模型名称
        String showModel = bizModel.getNumber()+" - "+bizModel.getName();
        // 成员展示为成员Id
        String showMember = memId.toString();

        // For cases where only a member id is known: the id's decimal form replaces the "number -
        // name" pair, so id 12345 appears as 12345 in %3.
        return ResourceUtils.loadString("预算体系（%1）维度管理-%2下指定成员Id（%3）不存在。",  "ResourceUtils_35", "epm-eb-common",
                showModel, dim.getName(), showMember);
    }

    public static void notControlVersion(){
        throw new KDBizException(new ErrorCode(ERROR_NOT_CONTROL_VERSION, ResManager.loadKDString("已选期间未查询到生效的控制版本", "ResourceUtils_52", "epm-eb-common")));
    }

    public static void notModelOrVersion(){
        // Broader than notControlVersion. One code covers a missing model, a model without the
        // control version setting enabled, or missing control dimension settings, so the code
        // alone does not say which of these happened.
        throw new KDBizException(new ErrorCode(ERROR_NOT_CONTROL_VERSION_DIM, ResManager.loadKDString("没有找到体系或者体系没有启用控制版本设置或者没有配置控制维度设置",
                "ResourceUtils_40", "epm-eb-common")));
    }

    public static void existMoreModel(Collection<BizModel> models){
        StringBuilder modelNums = new StringBuilder();
        if(models!=null){
            for(BizModel model:models){
                modelNums.append(model.getNumber()).append(',');
            }
            // The length check prevents setLength(-1), which would throw when the collection is
            // empty. Models numbered A and B build "A,B," and the trim gives "A,B". A null or
            // empty collection leaves the list empty, and the exception is still thrown.
            if(modelNums.length()>0){
                modelNums.setLength(modelNums.length()-1);
            }
        }
        throw new KDBizException(new ErrorCode(EROR_EXIST_MORE_MODEL, ResourceUtils.loadString("预算控制里存在多个启用的控制体系(%1)", "ResourceUtils_41",
                "epm-eb-common", modelNums.toString())));
    }

    public static String requestBudget(String bizNo){
        // Returns a success message instead of throwing; bizNo fills %1 at the start of the text.
        return ResManager.loadResFormat("%1业务单据提交预算成功", "ResourceUtils_42", "epm-eb-common", bizNo);
    }

    public static void errorProcessSet(){
        throw new KDBizException(new ErrorCode(ERROR_PROCESSSET, ResManager.loadKDString("没有找到控制过程参数或者控制过程参数的控制值属性为空",
                "ResourceUtils_43", "epm-eb-common")));
    }

    public static void errorEntryDc(String entryDcValue){
        // Both errorEntryDc overloads use ERROR_ENTRYDC. This one embeds the unrecognized
        // direction value, while the no-argument one below reports an empty value.
        throw new KDBizException(new ErrorCode(ERROR_ENTRYDC,ResManager.loadResFormat("凭证分录方向属性不正确(%1)", "ResourceUtils_45", "epm-eb-common", entryDcValue)));
    }

    public static void errorEntryDc(){
        throw new KDBizException(new ErrorCode(ERROR_ENTRYDC, ResManager.loadKDString("凭证分录方向属性为空", "ResourceUtils_46", "epm-eb-common")));
    }

    public static void notControlProcess(){
        throw new KDBizException(new ErrorCode(ERROR_NOT_CONTROL_PROCESS, ResManager.loadKDString("未匹配到启用的控制过程方案", "ResourceUtils_53", "epm-eb-common")));
    }

    public static void connectOlapFail(){
        throw new KDBizException(new ErrorCode(ERROR_CONNECT_OLAP_FAIL, ResManager.loadKDString("查询多维数据库失败，请检查配置", "ResourceUtils_54", "epm-eb-common")));
    }

    public static void moreControlTable() {
        // From here on, resource keys belong to the epm-eb-business project instead of
        // epm-eb-common, so their localized text is looked up under that project.
        throw new KDBizException(new ErrorCode(ERROR_MORE_CONTROL_TABLE,
            ResManager.loadKDString("当前单据存在多张控制记录表数据，不能进行关闭操作，请检查。", "CloseBudgetImpl_1", "epm-eb-business")));
    }

    public static void errorQueryTarget(){
        throw new KDBizException(new ErrorCode(ERROR_QUERY_TARGET, ResManager.loadKDString("查询下游单据发生异常", "CloseBudgetImpl_0",
            "epm-eb-business")));
    }

    public static void errorErLoanBill() {
        throw new KDBizException(new ErrorCode(ERROR_ER_LOANBILL,
            ResManager.loadKDString("没有从业务单据上读取到关联的上游单据信息，请保存后重新提交。", "AbstractControlImpl_0", "epm-eb-business")));
    }

    public static void errorOutOfBalance(String bgResult){
        // bgResult becomes the message unchanged, so the caller supplies the whole balance report.
        // It can be built, for example, from outOfBalanceByBg and beyondBalanceValueMessage.
        throw new KDBizException(new ErrorCode(ERROR_BEYOND_BUDGET, bgResult));
    }

    public static void errorExistWriteOff() {
        throw new KDBizException(new ErrorCode(ERROR_EXIST_WRITE_OFF,
            ResManager.loadKDString("下游单据已经有对当前单据的冲减记录，不能再进行删除预算的操作。", "ReturnBudgetImpl_0",
                "epm-eb-business")));
    }

    public static void errorNoControlDimension() {
        throw new KDBizException(new ErrorCode(ERROR_NO_CONTROL_DIMENSION,
            ResManager.loadKDString("当前预算体系没有设置控制维度，请检查。", "CalcBalance_2", "epm-eb-business")));
    }

    //组织字段不是动态基础资料
    public static void errorOrgNoDynamicObject() {
        throw new KDBizException(new ErrorCode(ERROR_ORG_NO_DYNAMIC_OBJECT,
            ResManager.loadKDString("组织字段不是动态基础资料，请修改维度匹配规则", "CalcBalance_0",
                "epm-eb-business")));
    }

    /**
     * 控制记录设置成员错误，维度成员为空或者维度成员的维度信息为空
     */
    public static void errorNoExistRecordMember() {
        // Covers a record member that was empty or had no dimension when it was set. The helpers
        // that follow use separate codes for failures when a record member is returned or removed.
        throw new KDBizException(new ErrorCode(ERROR_NOT_EXIST_RECORD_MEMBER,
            ResManager.loadKDString("预算控制记录设置成员错误，维度成员为空或者维度成员的维度信息为空", "AbstractBgControlRecord_3", "epm-eb-business")));
    }

    /**
     * 控制记录返回维度成员-维度为空
     */
    public static void errorGetRecordMemberDimensionNull() {
        throw new KDBizException(new ErrorCode(ERROR_GET_RECORD_MEMBER_DIMENSION_NULL,
            ResManager.loadKDString("预算控制记录返回维度成员失败，维度不能为空", "AbstractBgControlRecord_0", "epm-eb-business")));
    }

    /**
     * 控制记录返回维度成员-成员为空
     */
    public static void errorGetRecordMemberNull(String name) {
        // name fills %1 and identifies the dimension whose member was empty when the record
        // returned it.
        throw new KDBizException(new ErrorCode(ERROR_GET_RECORD_MEMBER_NULL,
            ResManager.loadResFormat("预算控制记录返回(%1)维度的维度成员失败，维度成员不能为空", "AbstractBgControlRecord_4", "epm-eb-business", name)));
    }

    /**
     * 控制记录删除-维度为空
     */
    public static void errorRemoveRecordMember() {
        throw new KDBizException(new ErrorCode(ERROR_REMOVE_RECORD_MEMBER,
            ResManager.loadKDString("预算控制记录删除维度成员失败，维度不能为空", "AbstractBgControlRecord_2", "epm-eb-business")));
    }

    /**
     * 预算单据映射配置为空
     */
    public static void errorNullControlScheme() {
        throw new KDBizException(new ErrorCode(ERROR_NULL_CONTROL_SCHEME,
            ResManager.loadKDString("预算单据映射配置不能为空", "BgControlScheme_0", "epm-eb-business")));
    }

    /**
     * 维度匹配规则成员为空
     */
    public static void errorMappingMemberNull(String name) {
        // name fills %1 with the dimension whose mapping-rule member code was empty.
        throw new KDBizException(new ErrorCode(ERROR_MAPPING_MEMBER_NULL,
            ResManager.loadResFormat("维度(%1)成员编码不能为空", "BgControlScheme_1", "epm-eb-business", name)));
    }

    /**
     * 维度匹配规则适用条件解析不正确
     */
    public static void errorControlSchemeCondition(String msg) {
        // msg is the condition text that failed to parse, placed in %1 so the user can see which
        // condition was rejected.
        throw new KDBizException(new ErrorCode(ERROR_CONTROL_SCHEME_CONDITION,
            ResManager.loadResFormat("维度匹配规则的适用条件(%1)解析不正确，请检查", "BgControlScheme_2", "epm-eb-business", msg)));
    }

    /**
     * 冲销方案单据实体不能为空
     */
    public static void errorWriteOffEntity(String number) {
        // number identifies the write-off scheme. The two write-off helpers after this one also
        // pass the document object as %2.
        throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_ENTITY,
            ResManager.loadResFormat("冲销方案(%1)单据实体编码不能为空", "WriteOff_0", "epm-eb-business", number)));
    }

    /**
     * 冲销方案单据冲销类型不能为空
     */
    public static void errorWriteOffType(String number, DynamicObject dyn) {
        // The DynamicObject itself is the %2 argument, so the message shows whatever its string
        // form is.
        throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_TYPE,
            ResManager.loadResFormat("冲销方案(%1)单据(%2)的冲销类型不能为空", "WriteOff_2", "epm-eb-business", number, dyn)));
    }

    /**
     * 冲销方案单据冲销金额属性不能为空
     */
    public static void errorWriteOffValue(String number, DynamicObject dyn) {
        throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_VALUE,
            ResManager.loadResFormat("冲销方案(%1)单据(%2)的冲销金额属性值不能为空", "WriteOff_3", "epm-eb-business", number, dyn)));
    }

    /**
     * 控制记录查询维度成员为空
     */
    public static void errorQueryRecordMember(String name) {
        throw new KDBizException(new ErrorCode(ERROR_QUERY_RECORD_MEMBER,
            ResManager.loadResFormat("控制记录查询维度成员失败，(%1)维度的成员不能为空", "BgControlRecordUtils_1", "epm-eb-business", name)));
    }

    /**
     *  其它异常
     */
    public static void erorrOther(String message) {
        // Throws ERROR_OTHER, using the caller's message as given with no resource lookup.
        throw new KDBizException(new ErrorCode(ERROR_OTHER, message));
    }
    public static KDBizException erorrOther(Throwable ex) {
        // Unlike the String overload, this returns the exception instead of throwing it, so the
        // caller writes throw erorrOther(ex) and the compiler sees the branch end. ex must be
        // non-null. Only its getMessage text, which may be null, is carried over; ex itself is not
        // passed to the new exception.
        return new KDBizException(new ErrorCode(ERROR_OTHER, ex.getMessage()));
    }
}
