/*
 * Reads, writes, deletes and computes budget data in a Shrek OLAP cube through one shared
 * instance, and queries per-cell transaction history. The read and write entry points build a
 * select or save command for the single measure FMONEY. They open a connection for the model's
 * data source and cube and hand it to the returned reader or writer, which the caller must close.
 * Delete and rule calculation build compute commands, run them and close their own connection. The
 * nested ShrekDB helper walks leaf-member tuples, calls the cube's trace function for each, then
 * attaches recorded command text to each history entry by transaction id.
 */
package kd.epm.eb.common.olapdao;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public final class BgmdShrekDao {

    /**
     * The only measure named in every select, save and compute command built in this class.
     */
    private static final String SHREK_CUBE_MEASURE = "FMONEY";

    private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

    /**
     * Keys matched against the currentStorage value in queryCommandInfo; only the first two are
     * mapped to StorageTypeEnum there, so any other value, including the third, leaves an entry's
     * storage null.
     */
    public static final String STORAGE_Stored = "Stored";
    public static final String STORAGE_DynamicCalc = "DynamicCalc";
    public static final String STORAGE_DynamicCalcAndStored = "DynamicCalcAndStored";

    /**
     * Holder class: the JVM creates the instance only when getInstance first touches it, and class
     * initialization makes that creation happen once even with concurrent callers.
     */
    private static class InnerClass {

        private static BgmdShrekDao instance = new BgmdShrekDao();
    }

    public static BgmdShrekDao getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private BgmdShrekDao() {

    }

    /**
     * @param model         模型
     * @param cubeNumber    立方体编码
     * @param queryMemberMap 查询的数据范围 {dim:[m1,m2,m3]}
     * @param selectDims    读取出来的数据要包含的维度顺序
     * @return
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap,
                                             List<String> selectDims) {
        // String values are kept in the result because excludeStr is false here; readNoStr is the
        // variant that drops them.
        SelectCommandInfo query = toSelectCommandInfo(queryMemberMap, selectDims);
        return read(model, cubeNumber, query, false);
    }

    public BgmdOlapReader readNoStr(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap,
                                                  List<String> selectDims) {
        SelectCommandInfo query = toSelectCommandInfo(queryMemberMap, selectDims);
        // Same query as read, but the reader is told to exclude string values.
        return read(model, cubeNumber, query, true);
    }

    /**
     * 叶子节点且排除动态计算
     *
     * @param model         模型
     * @param cubeNumber    立方体编码
     * @param queryMemberMap 查询的数据范围 {dim:[m1,m2,m3]}
     * @param selectDims    读取出来的数据要包含的维度顺序
     * @return
     */
    public BgmdOlapReader readLeaf(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap,
                                                 List<String> selectDims) {
        SelectCommandInfo query = toSelectCommandInfo(queryMemberMap, selectDims);
        // Asks the cube to leave out values produced by dynamic calculation, so only stored
        // figures come back.
        query.setExcludeDynamicCalcResult(true);
        return read(model, cubeNumber, query, false);
    }

    public BgmdOlapReader readDistinct(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap,
                                                     List<String> selectDims) {
        // DistinctSelectCommandInfo is passed where a SelectCommandInfo is expected, so the shared
        // private read path runs it unchanged.
        SelectCommandInfo query = toDistinctSelectCommandInfo(queryMemberMap, selectDims);
        return read(model, cubeNumber, query, false);
    }

    private SelectCommandInfo toSelectCommandInfo(Map<String, Set<String>> queryMemberMap,
                                                  List<String> selectDims) {
        SelectCommandInfo sci = new SelectCommandInfo();
        // Each map entry becomes one dimension filter, and a dimension absent from the map gets no
        // filter. Example: {Entity:[E1,E2]} limits Entity to E1 and E2.
        queryMemberMap.forEach((k, v) -> sci.addFilter(k, v.toArray(new String[0])));
        sci.addMeasures(new String[]{SHREK_CUBE_MEASURE});
        // selectDims sets which dimensions each returned row carries and in what order.
        sci.setDimensions(selectDims);
        sci.setExcludeNull(true);
        return sci;
    }

    private DistinctSelectCommandInfo toDistinctSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
        DistinctSelectCommandInfo sci = new DistinctSelectCommandInfo();
        queryMemberMap.forEach((k, v) -> sci.addFilter(k, v.toArray(new String[0])));
        sci.addMeasures(new String[]{SHREK_CUBE_MEASURE});
        sci.setDimensions(selectDims);
        sci.setExcludeNull(true);
        return sci;
    }

    private BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, boolean excludeStr) {
        // Repeated here so every query passed to this method skips null cells, whatever its
        // builder set.
        query.setExcludeNull(true);
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
        // The connection is handed to the reader rather than closed here, so it stays open until
        // the returned reader is closed; only a failed query closes it here.
        try {
            return new BgmdOlapReader(conn, new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE), excludeStr);
        } catch (RuntimeException | Error e) {
            ShrekOlapUtils.close(conn);
            throw e;
        }
    }

    /**
     * @param modelCache     模型缓存
     * @param cubeNumber     立方体编码
     * @param writeDims      写入时的维度顺序
     * @param dataLockCache  数据锁接口
     * @param fixMembers
     * @return
     */
    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber,
                               List<String> writeDims, IBgmdDataLockCache dataLockCache, List<FixMember> fixMembers) {
        // Convenience overload that always checks data locks and builds a non-incremental save.
        return save(modelCache, cubeNumber, writeDims, dataLockCache, true, fixMembers);
    }

    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber,
                               List<String> writeDims, IBgmdDataLockCache dataLockCache,
                               boolean checkDataLock, List<FixMember> fixMembers) {
        return write(modelCache, cubeNumber, writeDims, dataLockCache, checkDataLock, fixMembers, false);
    }

    public BgmdOlapWriter saveIncr(IModelCacheHelper modelCache, String cubeNumber,
                                   List<String> writeDims, IBgmdDataLockCache dataLockCache, boolean checkDataLock, List<FixMember> fixMembers) {
        // Same as save except that the command is marked incremental.
        return write(modelCache, cubeNumber, writeDims, dataLockCache, checkDataLock, fixMembers, true);
    }

    private BgmdOlapWriter write(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims,
                                 IBgmdDataLockCache dataLockCache, boolean checkDataLock, List<FixMember> fixMembers, boolean incr) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(modelCache.getModelobj());
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
        try {
            // Built inside the try so that a failure while building the command also closes the
            // freshly opened connection.
            SaveCommandInfo command = getSaveCommandInfo(modelCache.getModelobj().getNumber(), cubeNumber, writeDims, incr, genFixedDimension(fixMembers));
            // The returned writer owns the open connection. The caller must close the writer so the
            // connection is released; only a failure here closes it.
            OlapDataWriter writer = new OlapCommand(conn, command).CreateWriter();
            return new BgmdOlapWriter(conn, writer, writeDims, modelCache, dataLockCache, checkDataLock);
        } catch (RuntimeException | Error e) {
            ShrekOlapUtils.close(conn);
            throw e;
        }
    }

    private SaveCommandInfo getSaveCommandInfo(String modelNumber, String cubeNumber, List<String> writeDims, boolean incr, List<FixedDimension> fixedDimensionList) {
        SaveCommandInfo command = new SaveCommandInfo();
        // writeDims becomes the command's dimension list in the same order, and the same list is
        // handed to the writer.
        command.addDimensions(writeDims.toArray(new String[0]));
        command.setMeasures(new String[]{SHREK_CUBE_MEASURE});
        command.setIncrement(incr);
        command.setFixedDimensions(fixedDimensionList);
        // Default trace codes are attached first, then audit information is added to the same
        // command.
        Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelNumber, cubeNumber, command);
        return command;
    }

    private List<FixedDimension> genFixedDimension(List<FixMember> fixMembers) {
        // Null or empty input yields an empty list, so the command never receives null.
        if (CollectionUtils.isEmpty(fixMembers)) {
            return Collections.emptyList();
        }
        return fixMembers.stream()
                .map(m -> new FixedDimension(m.getDimNumber(), m.getMemberNumber()))
                .collect(Collectors.toList());
    }

    public void delete(Model model, String cubeNumber, Map<String, Set<String>> deleteRange) {
        // A missing model, cube or range makes this a silent no-op rather than an error.
        if (model == null || cubeNumber == null) {
            return;
        }
        if (deleteRange == null || deleteRange.isEmpty()) {
            return;
        }
        //选择成员个数最少的维度作为主维度,触发计算
        int size = Integer.MAX_VALUE;
        String mainDimNumber = null;
        // The strict less-than keeps the dimension met first when sizes tie. Example: {D1:[a,b,c],
        // D2:[x], D3:[y]} picks whichever of D2 or D3 comes first in the map's iteration order.
        for (Map.Entry<String, Set<String>> entry : deleteRange.entrySet()) {
            if (entry.getValue().size() < size) {
                mainDimNumber = entry.getKey();
                size = entry.getValue().size();
            }
        }
        OlapConnection  conn = null;
        OlapDataAuditService auditService = OlapDataAuditService.getInstance();
        try {
            ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            // One compute command is issued per member of the main dimension, all on the same
            // connection.
            Set<String> members = deleteRange.get(mainDimNumber);
            //已选择的分录维度,调用shrek提供的触发计算方案
            for (String memberNumber : members) {
                //D8@D81,D4@D40
                String left = mainDimNumber + "@" + memberNumber;
                if (StringUtils.isBlank(left)) {
                    log.error("删除条件不正确,无成员范围为1的维度");
                    throw new KDBizException(ResManager.loadKDString("删除条件不正确。", "BgmdShrekDao_1", "epm-eb-commone", new Object[0]));
                }
                FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
                exp.setExpressLeft(left);
                exp.setExpression("null");
                ComputingCommandInfo command = new ComputingCommandInfo();
                // Filters are rebuilt for each member; every dimension except the main one is
                // limited to its full member set from deleteRange.
                List<DimensionFilterItem> filters = new ArrayList<>(16);
                if (MapUtils.isNotEmpty(deleteRange)) {
                    // Copied to an effectively final local because the lambda cannot read
                    // mainDimNumber, which is reassigned above.
                    String finalDimNumber = mainDimNumber;
                    deleteRange.forEach((k, v) -> {
                        if (!finalDimNumber.equals(k)) {
                            filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
                        }
                    });
                }
                command.setFilter(filters);
                command.getExpressionItems().add(exp);
                command.setMainMeaName(SHREK_CUBE_MEASURE);
                command.setMainDimName(mainDimNumber);
                // Passes no id-code map, whereas the save and calcRule commands pass the default
                // codes.
                ShrekIdCodeUtils.setTraceInfo(command, null);
                // Audit enhancement is always applied here, unlike calcRule where addLog decides.
                auditService.enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
                OlapCommand cmd = new OlapCommand(conn, command);
                cmd.executeCompute();
            }
        } finally {
            // Closes the connection even if a compute fails part-way through the member loop.
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * 依据公式设置执行计算
     * @param model
     * @param cubeNumber
     * @param mainDimNumber
     * @param calcRange
     * @param rules
     * @param addLog
     */
    public void calcRule(Model model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> calcRange, List<Pair<String, String>> rules, boolean addLog) {
        // 先创建要计算的命令
        ComputingCommandInfo command = new ComputingCommandInfo();
        List<DimensionFilterItem> filters = new ArrayList<>(16);
        // The main dimension is left out of the filters, and every other dimension in calcRange is
        // limited to its listed members. A null or empty range gives no filters.
        if (MapUtils.isNotEmpty(calcRange)) {
            calcRange.forEach((k, v) -> {
                if (!k.equals(mainDimNumber)) filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
            });
        }
        command.setFilter(filters);
        command.setMainDimName(mainDimNumber);
        // Each rule adds one expression, with p1 as the left side and p2 as the formula, kept in
        // list order within a single command.
        for (Pair<String, String> rule : rules) {
            FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
            exp.setExpressLeft(rule.p1);
            exp.setExpression(rule.p2);
            command.getExpressionItems().add(exp);
        }
        command.setMainMeaName(SHREK_CUBE_MEASURE);

        // 链路跟踪
        Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);
        // 执行计算命令
        if (addLog) {
            // Audit details are added only when addLog is true.
            OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
        }
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;
        try {
            // Opened only after the command is fully built, so a failure while building leaves no
            // connection open.
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            OlapCommand cmd = new OlapCommand(conn, command);
            cmd.executeCompute();
        } finally {
            // conn stays null if opening fails, hence the check before closing.
            if (conn != null)
                conn.Close();
        }
    }

    /**
     * One entry of a cell's transaction history. The JSON parser fills the fields from the history
     * string. queryCommandInfo then sets traceStr, tranTime, storage and members, and queryCommand
     * sets command.
     */
    public static class TransactionTraceInfo {

        public Long transactionId = 0L;
        public Long traceId = 0L;
        public String time = null;
        public Object value = null;
        public String command = null;
        public String traceStr = null;
        public Date tranTime = null;
        public StorageTypeEnum storage = null;
        public String[] members = null;
    }

    /**
     * Shared helper instance; the field carries the same name as its class.
     */
    public static final ShrekDB ShrekDB = new ShrekDB();

    public static class ShrekDB {

        /**
         * Upper bound on how many member tuples with history are collected before the scan stops.
         */
        private static final int MAX_LOG_COUNT = 2500;
        /**
         * Upper bound on the per-cell limit passed to the trace function; a larger logSize is cut
         * down to this.
         */
        private static final int MAX_LOG_SIZE = 50;

        public List<TransactionTraceInfo> queryCommandInfo(@NotNull Long modelId, Long datasetId, Map<String, Set<String>> membersMap, Date filterTime, Long traceId, int logSize, IModelCacheHelper modelCacheHelper) {
            // Returns null rather than an empty list when modelId is null or no members are given;
            // other runs that complete return a list, possibly empty.
            if (IDUtils.isNull(modelId) || kd.epm.eb.common.utils.CollectionUtils.isEmpty(membersMap)) {
                return null;
            }
            OlapConnection conn = null;
            List<TransactionTraceInfo> trans = new LinkedList<>();
            Map<String, String> memberMap = new HashMap<>();
            if (logSize > MAX_LOG_SIZE) {
                logSize = MAX_LOG_SIZE;
            }
            if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
            Map<String, StorageTypeEnum> storageMap = Maps.newHashMap();
            storageMap.put(STORAGE_Stored, StorageTypeEnum.STORAGE);
            storageMap.put(STORAGE_DynamicCalc, StorageTypeEnum.DYNAMIC);
            try {
                Model model = modelCacheHelper.getModelobj();
                List<Dimension> dimensions;
                // EB models use the EB connection and all model dimensions. Other models need a
                // dataset, whose connection and dimension list are used instead, and a null
                // datasetId throws.
                if(model.isModelByEB()){
                    conn = EbShrekOlapServiceHelper.getConnection(model);
                    dimensions = modelCacheHelper.getDimensionList();
                }else{
                    if(IDUtils.isNull(datasetId)){
                        throw new KDBizException(ResManager.loadKDString("数据集id不能为空。" ,"", "epm-eb-common", new Object[0]));
                    }
                    Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    dimensions = modelCacheHelper.getDimensionList(datasetId);
                }
                DimMembers members = new DimMembers();
                for (Dimension dimension : dimensions) {
                    // Requested members are reduced to the leaves of that dimension in getLeaf's
                    // order, and a dimension missing from membersMap contributes all its leaf
                    // members.
                    Set<String> _memberNums = membersMap.get(dimension.getNumber());
                    if (_memberNums != null) {
                        //移除非叶子节点
                        Set<String> leafNums = new LinkedHashSet<>(_memberNums.size());
                        leafNums.addAll(dimension.getLeaf(_memberNums));
                        members.addMembers(dimension.getNumber(), new ArrayList<>(leafNums));
                    } else {
                        members.addMembers(dimension.getNumber(), dimension.getLeafMembers().stream().map(Member::getNumber).collect(Collectors.toList()));
                    }
                }
                // Each array returned by next() is indexed in the order of this list.
                List<String> dimNumbers = members.getDimensions();
                int index = 0;
                // index 只在查到历史记录时累加
                while (members.hasNext() && index < MAX_LOG_COUNT) {
                    String[] memberNums = members.next();
                    int in = dimNumbers.size();
                    for (int i = 0; i < in; i++) {
                        // memberMap is reused across iterations; each pass overwrites every
                        // dimension key before the map is serialized as the cell key.
                        memberMap.put(dimNumbers.get(i), memberNums[i]);
                    }
                    PropertyBag propertyBag = new PropertyBag();
                    propertyBag.set("cellKey", JSON.toJSONString(memberMap));
                    propertyBag.set("measureName", FacTabFieldDefEnum.FIELD_MONEY.getField());
                    // filterTime and the capped logSize are passed as deadlineTime and limit to
                    // the queryTransactionTraceInfo function.
                    propertyBag.set("deadlineTime", ConvertUtils.toString(filterTime));
                    propertyBag.set("limit", String.valueOf(logSize));
                    FunctionCommandInfo command = new FunctionCommandInfo("queryTransactionTraceInfo", propertyBag);
                    OlapCommand cmd = new OlapCommand(conn, command);
                    propertyBag = cmd.executeFunction();
                    String history = propertyBag.get("history");
                    String currentStorage = propertyBag.get("currentStorage");
                    // An empty string or an empty JSON array means the cell has no history, so
                    // index is not advanced.
                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(history) && !"[]".equals(history)) {
                        JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, TransactionTraceInfo.class);
                        List<TransactionTraceInfo> _trans = (List<TransactionTraceInfo>) JSONUtils.parse(history, javaType);
                        if (_trans != null && !_trans.isEmpty()) {
                            if (IDUtils.isNotNull(traceId)) {
                                // With a traceId given, only entries from that trace are kept; the
                                // tuple still counts toward MAX_LOG_COUNT even if none remain.
                                _trans = _trans.stream().filter(t -> traceId.compareTo(t.traceId) == 0).collect(Collectors.toList());
                            }
                            _trans.forEach(t -> {
                                if (t.traceId != null) {
                                    t.traceStr = TraceIdUtil.idToHex(t.traceId);
                                }
                                // All entries of one tuple share the same memberNums array.
                                t.members = memberNums;
                                // currentStorage comes once per cell, so every entry of this tuple
                                // gets the same storage value.
                                t.storage = storageMap.get(currentStorage);
                                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(t.time)) {
                                    // A time that fails to convert is ignored and leaves tranTime
                                    // null.
                                    try {
                                        t.tranTime = ConvertUtils.toDate(t.time);
                                    } catch (Throwable e) {
                                    }
                                }

                            });
                            trans.addAll(_trans);
                        }
                        index++;
                    }
                }
                if (!trans.isEmpty()) {
                    //按时间降序
                    trans.sort((t1, t2) -> {
                        Date time1 = t1.tranTime;
                        Date time2 = t2.tranTime;
                        if (time1 != null && time2 != null) {
                            return time2.compareTo(time1);
                        }
                        return 0;
                    });
                }
                // Runs on the still-open connection before finally closes it; an empty list makes
                // queryCommand return at once.
                queryCommand(conn, trans);
            } catch (JsonProcessingException ex) {
                log.error("json-parse-error", ex);
            } finally {
                ShrekOlapUtils.close(conn);
            }
            return trans;
        }

        /**
         * 获取shrek内部命令信息
         */
        private void queryCommand(@NotNull OlapConnection conn, List<TransactionTraceInfo> trans) throws JsonProcessingException {
            if (trans == null || trans.isEmpty()) {
                return;
            }
            // Ids are sent in the sorted order of trans, and the returned commands are matched
            // back to them by position.
            List<Long> transIds = trans.stream().map(t -> t.transactionId).collect(Collectors.toList());
            PropertyBag bag = new PropertyBag();
            bag.set("transactionIds", JSON.toJSONString(transIds));
            OlapCommand olapCommand = new OlapCommand(conn, new FunctionCommandInfo("queryTransactionCommandInfo", bag));
            PropertyBag result = olapCommand.executeFunction();
            String commandStr = result.get("commands");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(commandStr)) {
                JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, String.class);
                List<String> commands = (List<String>) JSONUtils.parse(commandStr, javaType);
                if (commands != null) {
                    // Example: ids [7, 9] with commands [c1] map 7 to c1 only, because the list is
                    // shorter. If an id repeats, the later position wins.
                    Map<Long, String> commandMap = new HashMap<>(transIds.size());
                    int in = transIds.size();
                    for (int i = 0; i < in; i++) {
                        if (i < commands.size()) {
                            commandMap.put(transIds.get(i), commands.get(i));
                        }
                    }
                    //把command分配到trans
                    for (TransactionTraceInfo tran : trans) {
                        // Entries whose id has no mapped command get null.
                        tran.command = commandMap.get(tran.transactionId);
                    }
                }
            }
        }
    }

}
