/*
 * Merges rows from an import file into review-object records that already exist for one review
 * activity, then saves them. beforeExecuteOperationTransaction reads the option variables
 * billData, importtype, activityId, fieldInfo and groupId, and loads the activity and the stored
 * review objects for the imported employees. For each imported entity matched by employee id, it
 * writes comprehensive-evaluation fields, dimension values and evaluation-item values into the
 * stored object, derives per-dimension totals, and puts that object in place of the import entity.
 * beginOperationTransaction then saves whatever entities the first hook left, so the two hooks
 * depend on running in that order.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.impt.common.dto.ImportBillData;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.DimValueConvertEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.bo.ReviewImportFieldInfo;
import kd.tdc.oatr.common.constants.enums.DevDirectionEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.enums.TotalRuleEnum;
import kd.tdc.oatr.common.utils.PropUtils;

/**
 * 扩展导入时更新模板解析用
 */
public final class ReviewObjImportDimAndEvalSaveOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(ReviewObjImportDimAndEvalSaveOp.class);
    /**
     * Shared by the stored-object query, the final save, and the entity-name lookup that picks the
     * object out of each import row's JSON.
     */
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");
    /**
     * 综合评估字段
     */
    private static final List<String> COMPREHENSIVE_FIELDS = Arrays.asList("advantage","disadvantage","devdirection",
            "otherdirection","devplanexp");
    /**
     * Loads the review activity, whose dimension entry supplies the configured dimensions, their
     * evaluation items and the dimension objects used for new rows.
     */
    private static final HRBaseServiceHelper ACTIVITY_REPOSITORY = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * Edits the stored review objects in memory and swaps them into the operation's entities;
     * nothing is persisted here.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs beforeOperationArgs) {
        super.beforeExecuteOperationTransaction(beforeOperationArgs);
        OperateOption option = this.getOption();
        String billDataStr = option.getVariableValue("billData");
        // Without billData the method returns before any swap and before
        // resetReviewObjMapBeforePos, so the import entities are saved unchanged.
        if (HRStringUtils.isEmpty(billDataStr)) {
            return;
        }
        String importType = option.getVariableValue("importtype");
        String activityId = option.getVariableValue("activityId");
        // Loaded once and shared by every row, so the dimension list below and the evaluation-item
        // config are the same for all imported employees.
        DynamicObject reviewActivityDO = ACTIVITY_REPOSITORY.loadOne(activityId);
        List<DynamicObject> dimensionDOList = reviewActivityDO.getDynamicObjectCollection("dimesionentry").stream()
                .map(dimDy -> dimDy.getDynamicObject("reviewdimension")).collect(Collectors.toList());
        // 解析fieldInfo，构建key->字段信息映射
        String fieldInfoStr = option.getVariableValue("fieldInfo");
        // Each entry describes one import column; when two entries share a key, the merge function
        // keeps the first one.
        List<ReviewImportFieldInfo> fieldInfoList = JSONObject.parseArray(fieldInfoStr, ReviewImportFieldInfo.class);
        Map<String, ReviewImportFieldInfo> fieldInfoMap = fieldInfoList.stream()
                .collect(Collectors.toMap(ReviewImportFieldInfo::getKey, f -> f, (v1, v2) -> v1));
        // 按dimId分组子表字段：Map<dimId, List<ReviewImportFieldInfo>>
        Map<String, List<ReviewImportFieldInfo>> evalItemsByDimId = new HashMap<>();
        // Only columns that carry both an evaluation item id and a dimension id are grouped; these
        // groups are used when a field value is a nested JSON object keyed by dimension id.
        for (ReviewImportFieldInfo fi : fieldInfoList) {
            if (fi.getEvalItemId() != null && HRStringUtils.isNotEmpty(fi.getDimId())) {
                evalItemsByDimId.computeIfAbsent(fi.getDimId(), k -> new ArrayList<>()).add(fi);
            }
        }
        // 初始化原始被考评对象数据
        DynamicObject[] reviewObjectDO = getReviewObjectDO(option,
                Arrays.stream(beforeOperationArgs.getDataEntities()).map(dy -> dy.getLong("employee.id"))
                        .collect(Collectors.toList()));

        // 获取导入的文件数据
        List<ImportBillData> importBillDataList = JSONObject.parseArray(billDataStr, ImportBillData.class);
        // Import entities with no matching stored object (other group, status E, or not yet
        // created) are left as they are and are saved unchanged.
        beforeOperationArgs.getValidExtDataEntities().forEach(importExtDy -> {
            DynamicObject importDy = importExtDy.getDataEntity();
            // getLong returns a primitive long, so == compares values; only the first stored
            // object for an employee is used.
            Arrays.stream(reviewObjectDO).filter(dy -> dy.getLong("employee.id") == importDy.getLong("employee.id")).findFirst().ifPresent(reviewObjDO -> {
                // 初始化平台导入数据
                importBillDataList.stream().filter(billData -> reviewObjDO.getLong("employee.id") == billData.getData().getJSONObject("oatr_reviewobject").getJSONObject("employee").getLong("id")).findFirst().ifPresent(importBillData -> {
                    // The entity name here is the same "oatr_reviewobject" key that the employee
                    // filter above reads, so both refer to the same JSON node.
                    JSONObject fieldJson = importBillData.getData().getJSONObject(REPOSITORY.getEntityName());
                    DynamicObjectCollection dimensionEntry = reviewObjDO.getDynamicObjectCollection("entryentity_dimension");
                    DynamicObjectCollection evalEntryEntity = reviewObjDO.getDynamicObjectCollection("entryentity_dimeval");
                    // Taken once before the fields are processed, so a dimension added by an
                    // earlier column of the same row is not in this list; addNewDimension still
                    // finds and updates such a row itself.
                    List<String> existsDims = dimensionEntry.stream().map(dim -> dim.getString(PropUtils.getNumberDot("dimension"))).collect(Collectors.toList());
                    fieldJson.forEach((key, value) -> {
                        ReviewImportFieldInfo fieldInfo = fieldInfoMap.get(key);
                        // The order of these branches decides how a key is treated: comprehensive
                        // fields first, then nested objects as per-dimension evaluation groups,
                        // then single evaluation-item columns, and anything else as a dimension
                        // number.
                        if (isComprehensiveField(key)) {
                            // 综合评估字段：直接写父实体
                            String fieldValue = value != null ? String.valueOf(value) : null;
                            // devdirection需要将名称转换为code
                            if (HRStringUtils.equals("devdirection", key)) {
                                // A name that matches no DevDirectionEnum entry is kept as
                                // written.
                                fieldValue = convertDevDirectionNameToCode(fieldValue);
                            }
                            // 只有非空值才写入父实体字段，保留父实体默认值
                            if (HRStringUtils.isNotEmpty(fieldValue)) {
                                // Empty values are skipped, so a blank cell never clears a value
                                // already stored on the object.
                                reviewObjDO.set(key, fieldValue);
                            }
                        } else if (value instanceof JSONObject) {
                            // 子表字段：value是{evalItemNum或key: score}格式
                            JSONObject evalItemValues = (JSONObject) value;
                            // 解析该维度下的评估项值并处理
                            List<ReviewImportFieldInfo> dimEvalItems = evalItemsByDimId.get(key);
                            // A nested object whose key is not one of the grouped dimension ids is
                            // ignored.
                            if (dimEvalItems != null) {
                                for (ReviewImportFieldInfo evalFi : dimEvalItems) {
                                    // Lookup order: the evaluation item number first, then the
                                    // column key. For example, with {"E01":"90"} and item number
                                    // E01, the value 90 is used even if the column key differs.
                                    String evalItemNum = evalFi.getKeyMap() != null ? (String) evalFi.getKeyMap().get("evaluationItemNum") : null;
                                    Object evalValue = null;
                                    // 先尝试用evaluationItemNum（number）匹配
                                    if (HRStringUtils.isNotEmpty(evalItemNum) && evalItemValues.containsKey(evalItemNum)) {
                                        evalValue = evalItemValues.get(evalItemNum);
                                    }
                                    // 再用key匹配
                                    if (evalValue == null && evalItemValues.containsKey(evalFi.getKey())) {
                                        evalValue = evalItemValues.get(evalFi.getKey());
                                    }
                                    if (evalValue != null) {
                                        // Only non-null values are passed on; processEvalItemField
                                        // also drops empty strings and the text "null".
                                        processEvalItemField(importType, evalValue, evalFi, reviewActivityDO, evalEntryEntity);
                                    }
                                }
                            }
                        } else if (fieldInfo != null && fieldInfo.getEvalItemId() != null) {
                            // 评估项字段
                            processEvalItemField(importType, value, fieldInfo, reviewActivityDO, evalEntryEntity);
                        } else {
                            // 普通维度字段
                            // importType: new-只新增维度; update-只更新已存在的维度; updateandnew-更新或者新增
                            if (HRStringUtils.equals(importType, "new")) {
                                // In "new" mode addNewDimension also overwrites a row that already
                                // exists, so it never creates a duplicate dimension row.
                                addNewDimension(dimensionDOList, dimensionEntry, key, value);
                            }
                            // In "update" mode a key with no existing dimension row is ignored.
                            if (HRStringUtils.equals(importType, "update")) {
                                updateDimension(dimensionEntry, key, value);
                            }
                            // Any importtype other than these three leaves plain dimension fields
                            // untouched.
                            if (HRStringUtils.equals(importType, "updateandnew")) {
                                if (existsDims.contains(key)) {
                                    updateDimension(dimensionEntry, key, value);
                                } else {
                                    addNewDimension(dimensionDOList, dimensionEntry, key, value);
                                }
                            }
                        }
                        // Runs once per field, always with the same object; the net effect is that
                        // the import entity is replaced only when the row's JSON has at least one
                        // field.
                        importExtDy.setDataEntity(reviewObjDO);
                    });
                    // 导入后计算并保存评估项维度总计分
                    calcAndSaveDimTotal(reviewObjDO, fieldInfoList, reviewActivityDO);
                });
            });
        });

        // Reads the entities again after the swaps, so the list mixes stored objects and unmatched
        // import entities.
        List<DynamicObject> reviewObjectDOList = beforeOperationArgs.getValidExtDataEntities().stream().map(
                ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Runs for every valid entity after all rows are merged.
        new ReviewObjectService().resetReviewObjMapBeforePos(reviewObjectDOList, reviewActivityDO);
    }

    /**
     * 处理评估项值写入dimeval子表
     */
    private void processEvalItemField(String importType, Object value, ReviewImportFieldInfo fi,
            DynamicObject reviewActivityDO, DynamicObjectCollection evalEntryEntity) {
        // 优先用keyMap中的dimId匹配dimesionentry
        String dimId = fi.getKeyMap() != null ? (String) fi.getKeyMap().get("dimId") : fi.getDimId();
        // 用keyMap中的evaluationItemNum精确匹配重复编码的评估项
        String evaluationItemNum = fi.getKeyMap() != null ? (String) fi.getKeyMap().get("evaluationItemNum") : null;
        // Columns whose keyMap has no evaluationItemNum, or that have no keyMap, are never
        // written. When a keyMap is present, dimId is read only from it, even if that leaves it
        // null.
        if (HRStringUtils.isEmpty(evaluationItemNum)) {
            return;
        }
        // Null, empty and the literal text "null" are skipped, so missing cells leave stored
        // evaluation values intact.
        if (value == null || HRStringUtils.isEmpty(String.valueOf(value)) || "null".equals(String.valueOf(value))) {
            return;
        }
        String evalValue = String.valueOf(value);
        // "update" changes only the first row with the same dimension id and item number, and
        // never adds a row.
        if (HRStringUtils.equals(importType, "update")) {
            // 只更新已存在的dimeval行：用dimId+evaluationItemNum精确匹配，只更新第一条匹配行
            for (DynamicObject evalInfo : evalEntryEntity) {
                // Matching uses the dimension id but the item number, because the stored rows hold
                // the item object and a number can repeat across dimensions.
                String existDimId = evalInfo.getString(PropUtils.getIdDot("evaldim"));
                DynamicObject evaluationItem = evalInfo.getDynamicObject("dimevalitem");
                if (HRStringUtils.equals(dimId, existDimId) && evaluationItem != null
                        && HRStringUtils.equals(evaluationItemNum, evaluationItem.getString("number"))) {
                    evalInfo.set("dimevalvalue", evalValue);
                    break;
                }
            }
        } else {
            // new / updateandnew：新增或更新dimeval行
            reviewActivityDO.getDynamicObjectCollection("dimesionentry").stream()
                    .filter(entryRow -> HRStringUtils.equals(dimId,
                            entryRow.getString(PropUtils.getIdDot("reviewdimension"))))
                    .findFirst().ifPresent(entryRow -> {
                        // A row is written only if the dimension is configured on the activity and
                        // the item number appears among that dimension's evaluation items;
                        // otherwise the value is dropped.
                        DynamicObjectCollection evaluationItemColl = entryRow
                                .getDynamicObjectCollection("dimevaluation");
                        // 用evaluationItemNum精确匹配评估项
                        evaluationItemColl.stream()
                                .filter(item -> HRStringUtils.equals(evaluationItemNum,
                                        item.getString(PropUtils.getNumberDot("fbasedataid"))))
                                .findFirst().ifPresent(item -> {
                                    // 检查是否已存在相同dim+evalItem的行
                                    boolean exists = false;
                                    // Same match rule as the update branch, so new and
                                    // updateandnew never create a second row for one dimension and
                                    // item pair.
                                    for (DynamicObject evalInfo : evalEntryEntity) {
                                        String existDimId = evalInfo.getString(PropUtils.getIdDot("evaldim"));
                                        DynamicObject evaluationItem = evalInfo.getDynamicObject("dimevalitem");
                                        if (HRStringUtils.equals(dimId, existDimId) && evaluationItem != null
                                                && HRStringUtils.equals(evaluationItemNum,
                                                        evaluationItem.getString("number"))) {
                                            evalInfo.set("dimevalvalue", evalValue);
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        // The new row points to stub objects that hold only a
                                        // primary key, built by generateDyObj.
                                        DynamicObject newRow = evalEntryEntity.addNew();
                                        newRow.set("evaldim", generateDyObj("oatr_reviewdimension", dimId));
                                        newRow.set("dimevalitem", generateDyObj("oatr_evaitem", item.getLong("fbasedataid_id")));
                                        newRow.set("dimevalvalue", evalValue);
                                    }
                                });
                    });
        }
    }

    /**
     * Matches by dimension number against the first existing row, stores the converted value in
     * dimensionvalue and the raw cell in dimorigvalue, and does nothing when no row matches.
     */
    private void updateDimension(DynamicObjectCollection dimensionEntry, String key, Object value) {
        dimensionEntry.stream()
                .filter(dim -> HRStringUtils.equals(key, dim.getString(PropUtils.getNumberDot("dimension")))).findFirst()
                .ifPresent(dim -> {
                    DynamicObject dimension = dim.getDynamicObject("dimension");
                    dim.set("dimensionvalue", getTransformDimValue(dimension, value));
                    dim.set("dimorigvalue", value);
                });
    }

    /**
     * Ignores keys that are not numbers of dimensions configured on the activity. If the object
     * already has a row for the dimension it is updated in place; otherwise a row is appended.
     */
    private void addNewDimension(List<DynamicObject> dimensionDOList, DynamicObjectCollection dimensionEntry, String key, Object value) {
        dimensionDOList.stream()
                .filter(dim -> HRStringUtils.equals(key, dim.getString("number"))).findFirst()
                .ifPresent(dim -> {
                    // 已存在该维度行时直接更新，不重复新增
                    for (DynamicObject dimensionRow : dimensionEntry) {
                        if (HRStringUtils.equals(key, dimensionRow.getString(PropUtils.getNumberDot("dimension")))) {
                            DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
                            dimensionRow.set("dimensionvalue", getTransformDimValue(dimension, value));
                            dimensionRow.set("dimorigvalue", value);
                            return;
                        }
                    }
                    DynamicObject newDimensionRow = dimensionEntry.addNew();
                    newDimensionRow.set("dimension", dim);
                    newDimensionRow.set("dimensionvalue", getTransformDimValue(dim, value));
                    newDimensionRow.set("dimorigvalue", value);
                });
    }

    /**
     * Lets an IDimensionOriginalValueExtPlugin extension turn the raw cell into the stored option
     * value; with no plugin, or a null result, the cell's string form is used, so a null cell
     * becomes the text "null".
     */
    private String getTransformDimValue(DynamicObject dimension, Object value) {
        // The map carries the result out of the lambda, because a lambda cannot assign a local
        // variable.
        Map<String, String> resultMap = new HashMap<>(1);
        HRPluginProxy<IDimensionOriginalValueExtPlugin> pluginProxy = HRPlugInProxyFactory.create(null, IDimensionOriginalValueExtPlugin.class, "kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin",
                null);
        pluginProxy.callReplaceIfPresent(plugin -> {
            if (plugin != null) {
                DimValueConvertEventArgs eventArgs = new DimValueConvertEventArgs(dimension, String.valueOf(value));
                plugin.onDimValueConvert(eventArgs);
                String dimValue = eventArgs.getConvertedValue();
                if (dimValue != null) {
                    resultMap.put("dimValue", dimValue);
                }

            }
            // The return value of callReplaceIfPresent is not used; the result travels only
            // through resultMap.
            return null;
        });
        return resultMap.get("dimValue") == null ? String.valueOf(value) : resultMap.get("dimValue");
    }

    /**
     * 导入评估项值后，计算各评估项维度的总计分并写入dimension子表
     */
    private void calcAndSaveDimTotal(DynamicObject dynamicObject, List<ReviewImportFieldInfo> fieldInfoList,
                                     DynamicObject reviewActivity) {
        // 1. 按dimId收集所有评估项字段
        Map<String, List<ReviewImportFieldInfo>> fieldsByDim = new HashMap<>();
        // Every column with a dimension id is collected, including columns without an evaluation
        // item; those dimensions are skipped further on.
        for (ReviewImportFieldInfo fi : fieldInfoList) {
            String dimId = fi.getDimId();
            if (HRStringUtils.isEmpty(dimId)) {
                continue;
            }
            fieldsByDim.computeIfAbsent(dimId, k -> new ArrayList<>()).add(fi);
        }
        // With no dimension-bound columns at all, no totals are written.
        if (fieldsByDim.isEmpty()) {
            return;
        }
        // 2. 从dimeval子表构建评估项值索引：Map<dimId, Map<evalItemId, evalValue>>
        DynamicObjectCollection evalEntry = dynamicObject.getDynamicObjectCollection("entryentity_dimeval");
        Map<String, Map<Long, String>> dimEvalValueMap = new HashMap<>();
        // Built from all evaluation rows on the object, including stored rows this import did not
        // touch, so totals reflect the merged state. Duplicate dimension and item pairs keep the
        // last row's value.
        for (DynamicObject evalRow : evalEntry) {
            String dimId = evalRow.getString(PropUtils.getIdDot("evaldim"));
            long evalItemId = evalRow.getLong("dimevalitem.id");
            String evalValue = evalRow.getString("dimevalvalue");
            dimEvalValueMap.computeIfAbsent(dimId, k -> new HashMap<>()).put(evalItemId, evalValue);
        }
        // 3. 构建dimId到DynamicObject的映射
        Map<String, DynamicObject> dimIdToDimDO = new HashMap<>();
        DynamicObjectCollection activityDimEntry = reviewActivity.getDynamicObjectCollection("dimesionentry");
        // Used only to attach the dimension object when a total row must be appended.
        for (DynamicObject dimRow : activityDimEntry) {
            String dimId = String.valueOf(dimRow.getLong("reviewdimension.id"));
            dimIdToDimDO.put(dimId, dimRow.getDynamicObject("reviewdimension"));
        }
        // 4. 获取dimension子表
        DynamicObjectCollection dimensionEntry = dynamicObject.getDynamicObjectCollection("entryentity_dimension");
        // 5. 遍历每个评估维度，计算其下评估项分数总计
        for (Map.Entry<String, List<ReviewImportFieldInfo>> entry : fieldsByDim.entrySet()) {
            String dimId = entry.getKey();
            List<ReviewImportFieldInfo> dimFields = entry.getValue();
            // A dimension that has only plain columns gets no total, and its imported value stays
            // as written.
            boolean hasEvalItems = dimFields.stream().anyMatch(fi -> fi.getEvalItemId() != null);
            if (!hasEvalItems) {
                continue;
            }
            Map<Long, String> evalValueMap = dimEvalValueMap.getOrDefault(dimId, new HashMap<>());
            // 获取该维度的totalRule和decimalPlaces
            String totalRule = null;
            String decimalPlaces = null;
            // The scan stops once both the total rule and the decimal places have been found among
            // the dimension's columns; if either is missing, decimal places fall back to zero and
            // the rule to a plain sum.
            for (ReviewImportFieldInfo fi : dimFields) {
                if (HRStringUtils.isNotEmpty(fi.getTotalRule())) {
                    totalRule = fi.getTotalRule();
                }
                if (HRStringUtils.isNotEmpty(fi.getDecimalPlaces())) {
                    decimalPlaces = fi.getDecimalPlaces();
                }
                if (totalRule != null && decimalPlaces != null) {
                    break;
                }
            }
            // Any rule other than weighted average, including none, sums the scores as they are.
            boolean isWeighted = HRStringUtils.equals(TotalRuleEnum.WEIGHTED_AVG.getValue(), totalRule);
            // 累加所有评估项分数，找不到值时跳过（不fallback为0）
            BigDecimal total = BigDecimal.ZERO;
            boolean hasAnyValue = false;
            for (ReviewImportFieldInfo fi : dimFields) {
                Long evalItemId = fi.getEvalItemId();
                if (evalItemId == null) {
                    continue;
                }
                String rawValue = evalValueMap.get(evalItemId);
                // 找不到值时跳过，不fallback为0
                if (HRStringUtils.isEmpty(rawValue)) {
                    continue;
                }
                // 解析分数：优先数字，其次等级→查找gradeScores
                BigDecimal score = resolveScore(rawValue, fi);
                // 找不到分数时跳过
                if (score == null) {
                    continue;
                }
                hasAnyValue = true;
                if (isWeighted) {
                    // 加权平均 = 分数 × 权重 / 100
                    String weightStr = fi.getWeight();
                    // A missing weight counts as zero, so that item adds nothing to a weighted
                    // total.
                    BigDecimal weight = HRStringUtils.isNotEmpty(weightStr) ? new BigDecimal(weightStr)
                            : BigDecimal.ZERO;
                    // Example: score 80 with weight 30 gives 24, and score 90 with weight 70 gives
                    // 63, for a total of 87; division keeps ten decimals before the final
                    // rounding.
                    total = total.add(score.multiply(weight).divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                } else {
                    total = total.add(score);
                }
            }
            // 所有评估项都无值时，不写总计分
            if (!hasAnyValue) {
                // No total is written when every item of the dimension is empty or cannot be
                // resolved.
                continue;
            }
            // 根据decimalPlaces设置计算精度
            int scale = parseDecimalPlaces(decimalPlaces);
            // Example: 86.456 with two decimal places becomes 86.46, and 86.50 becomes 86.5;
            // toPlainString keeps 100 from showing as 1E+2 after stripTrailingZeros.
            String totalStr = total.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            // 写入dimension子表时同时设置dimensionvalue和dimorigvalue，已存在则更新，否则新增
            DynamicObject dimDO = dimIdToDimDO.get(dimId);
            boolean updated = false;
            for (DynamicObject dimRow : dimensionEntry) {
                // Unlike the import branches, which match dimension rows by number, this loop
                // matches by dimension id.
                String existDimId = String.valueOf(dimRow.getLong("dimension.id"));
                if (HRStringUtils.equals(dimId, existDimId)) {
                    dimRow.set("dimensionvalue", totalStr);
                    dimRow.set("dimorigvalue", totalStr);
                    updated = true;
                    break;
                }
            }
            // A total row is appended only when the dimension is configured on the activity.
            if (!updated && dimDO != null) {
                DynamicObject newRow = dimensionEntry.addNew();
                newRow.set("dimension", dimDO);
                newRow.set("dimensionvalue", totalStr);
                newRow.set("dimorigvalue", totalStr);
            }
        }
    }

    /**
     * 解析评估项分数：先尝试数字解析，失败则查找等级分值映射
     */
    private BigDecimal resolveScore(String rawValue, ReviewImportFieldInfo fieldInfo) {
        // Numbers are tried first; a non-numeric value is logged as an error and then looked up as
        // a grade.
        try {
            return new BigDecimal(rawValue);
        } catch (NumberFormatException e) {
            LOG.error("resolveScore##exp", e);
        }
        // rawValue不是数字，可能是等级中文，查找gradeOptions→gradeScores映射
        List<String> gradeOptions = fieldInfo.getGradeOptions();
        List<String> gradeScores = fieldInfo.getGradeScores();
        // Grade options and scores are paired by index. Example: options [A, B] and scores [95,
        // 80] turn "B" into 80. A grade with no score at its index, or with an empty score, is not
        // resolved.
        if (gradeOptions != null && gradeScores != null) {
            for (int i = 0; i < gradeOptions.size(); i++) {
                if (HRStringUtils.equals(rawValue, gradeOptions.get(i)) && i < gradeScores.size()) {
                    String scoreStr = gradeScores.get(i);
                    if (HRStringUtils.isNotEmpty(scoreStr)) {
                        try {
                            return new BigDecimal(scoreStr);
                        } catch (NumberFormatException exp) {
                            LOG.error("resolveScore##exp", exp);
                            return null;
                        }
                    }
                }
            }
        }
        // 无法解析，返回null表示跳过该评估项
        return null;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        final DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Groups entities by the size of their type's property list, so entities carrying
        // different property sets, such as stored objects and unswapped import entities, are saved
        // in separate batches.
        final Map<Integer, List<DynamicObject>> entitiesByPropCount = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(dy -> dy.getDataEntityType().getProperties().size()));
        entitiesByPropCount.forEach((key, value) -> REPOSITORY.save(value.toArray(new DynamicObject[0])));

        // Runs after the saves, and needs activityId to be a numeric string.
        new ReviewActivityApplicationService().recordCollaborationBusinessData(Long.parseLong(this.getOption().getVariableValue("activityId")));
    }

    private boolean isComprehensiveField(String key) {
        return COMPREHENSIVE_FIELDS.contains(key);
    }

    /**
     * Only 1, 2 and 3 are recognised; null, 0, 4 or any other text gives zero decimals, so 87.6
     * would be written as 88.
     */
    private int parseDecimalPlaces(String decimalPlacesStr) {
        if (decimalPlacesStr == null) return 0;
        switch (decimalPlacesStr.trim()) {
            case "1": return 1;
            case "2": return 2;
            case "3": return 3;
            default:  return 0;
        }
    }

    /**
     * 将发展方向名称转换为编码（devdirection字段要求存储编码而非名称）
     */
    private String convertDevDirectionNameToCode(String name) {
        // An empty name returns null, which makes the caller skip the write and keep the stored
        // value.
        if (HRStringUtils.isEmpty(name)) return null;
        for (DevDirectionEnum e : DevDirectionEnum.values()) {
            if (HRStringUtils.equals(name, e.getName())) {
                return e.getCode();
            }
        }
        // 无法匹配时保留原值
        return name;
    }

    /**
     * 根据实体编号和主键Id生成只含主键的空动态对象
     *
     * @param entityNumber 实体编号
     * @param pkValue      主键Id值
     * @return 动态实体类型对象
     */
    private DynamicObject generateDyObj(String entityNumber, Object pkValue) {
        // 构造服务对象
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // 生成空的动态对象
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        // 填充主键值
        dynamicObject.set("id", pkValue);
        return dynamicObject;
    }

    /**
     * Only these properties are loaded on the stored objects, so a field the import must write or
     * keep has to be listed here.
     */
    private static final String SELECT_PROP =
            String.join(",",
                    "employee",
                    // 维度信息
                    "entryentity_dimension", //维度
                    "dimension", //维度名称
                    "dimensionvalue", //选项值（标准值）
                    "dimorigvalue", //原始值
                    // 评估信息
                    "entryentity_dimeval",
                    "evaldim", //评估维度
                    "dimevalitem", //评估项
                    "dimevalvalue", //评估值

                    // 调配前标准信息
                    "mapbeforekey", //调配前编码
                    "mapbeforename", //调配前岗位
                    "mapbeforevalue", //调配前岗位值

                    // 综合评估信息
                    "advantage", //优点
                    "disadvantage", //缺点
                    "devdirection", //发展建议纬度
                    "otherdirection", //其他发展建议
                    "devplanexp" //发展建议
            );

    /**
     * Loads the activity's review objects for the given employees within the groups in groupId,
     * which must be a JSON array of ids, and leaves out objects whose reviewstatus is E.
     */
    private static DynamicObject[] getReviewObjectDO(OperateOption option, List<Long> empIds) {
        QFilter activityQF = new QFilter("reviewactivity", "=", Long.parseLong(option.getVariableValue("activityId")));
        QFilter groupQF = new QFilter("reviewgroup", "in", JSONObject.parseArray(option.getVariableValue("groupId")).toJavaList(Long.class));
        QFilter empQF = new QFilter("employee", "in", empIds);
        QFilter statusQF = new QFilter("reviewstatus", "!=", ObjectStatusEnum.STOP_REVIEW.getCode());
        return REPOSITORY.load(SELECT_PROP, new QFilter[]{activityQF, groupQF, empQF, statusQF});
    }

}
