/*
 * Validates the talent-map rows ("talentmapentry") of review activity templates and review
 * activities before an operation proceeds. For each entity, validate first decides whether
 * required-field checks apply. Templates depend on the operation and the base-data config, and
 * activities on the operation or their status. The keys of missing fields go into one list, which
 * becomes a single combined error. Every entity then gets value checks: each row's JSON config is
 * deserialized, divide-scale values are checked by axis value type, and ratios, grid names and
 * descriptions are checked for length. Problems are gathered as type codes that
 * setEffectiveErrorMsg maps to messages.
 */
package kd.tdc.oatr.opplugin.validate.activity.template;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.MapBlockRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;

/**
 * Validates the talent map settings of review activity templates and review activities.
 */
public class ReviewActivityTplTalMapValidator extends HRDataBaseValidator {
    /**
     * Error type codes collected by the value checks and mapped to messages in
     * setEffectiveErrorMsg. A code may be added more than once, but each produces at most one
     * message because only contains is tested.
     */
    private static final String TYPE_NUMBER_VALUE_ERROR = "numberValueError";
    private static final String TYPE_NUMBER_PERCENT_OVER = "numberPercentOver";
    private static final String TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR = "divideScaleOverLengthError";
    private static final String TYPE_RATIO_OVER_LENGTH_ERROR = "ratioOverLengthError";
    private static final String TYPE_DIVIDE_SCALE_REPEAT_ERROR = "divideScaleRepeatError";
    private static final String TYPE_NUMBER_SIZE_ERROR = "numberSizeError";

    /**
     * Raised by nameDescValidator when a grid block name exceeds 100 characters.
     */
    private static final String TYPE_NAME_OVER_LENGTH_ERROR = "nameOverLengthError";

    /**
     * Raised by nameDescValidator when a grid block description exceeds 255 characters.
     */
    private static final String TYPE_DESC_OVER_LENGTH_ERROR = "descOverLengthError";

    /**
     * Raised by percentValueValidate when the percentages of a percent axis do not total
     * exactly 100.
     */
    private static final String TYPE_PERCENT_SUM_NOT_100 = "percentSumNot100";

    /**
     * Raised by percentValueValidate when a percent value is empty or exactly "0" once the percent
     * sign is removed.
     */
    private static final String TYPE_PERCENT_NOT_EMPTY = "percentNotEmpty";


    /**
     * Runs the base validator's checks first, then required-field checks that depend on the form
     * and operation, then value checks for every entity.
     */
    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Computed once for the whole batch, because it depends only on the operation key and the
        // template config, not on any entity.
        boolean tplShouldDoValidate = tplShouldDoValidate();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entityObj = dataEntity.getDataEntity();
            // The entity type name selects the branch. Template forms and the two activity forms
            // get different required-field lists, and any other form gets none.
            String formId = dataEntity.getDataEntity().getDataEntityType().getName();
            List<String> activityFormIdList = Lists.newArrayListWithExpectedSize(5);
            activityFormIdList.add("oatr_reviewactivity");
            activityFormIdList.add("oatr_colreviewactivity");
            // required-field checks depend on whether the form is a template or an activity
            if (formId.equals("oatr_reacttpl") && tplShouldDoValidate) {
                tplMustInputValidate(dataEntity);
            } else if (activityFormIdList.contains(formId) && actShouldDoValidate(entityObj)) {
                actvMustInputValidate(dataEntity);
            }

            // Runs even when no required-field check applied, so malformed values are reported on
            // every operation this validator is bound to.
            valueEffectiveValidate(dataEntity);
        }
    }

    /**
     * Template variant: unlike the activity variant, it also requires "referstrategy". Both
     * helpers append to the same list, so all gaps end up in one message.
     */
    private void tplMustInputValidate(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection talentMapEntry = dataEntity.getDataEntity().getDynamicObjectCollection("talentmapentry");
        List<String> emptyValueFields = Lists.newArrayList();
        List<String> validateFields = Lists.newArrayListWithExpectedSize(10);

        validateFields.add("referstrategy");
        validateFields.add("gridtemplate");
        validateFields.add("xaxisdim");
        validateFields.add("yaxisdim");
        validateBasicInfoIsEmpty(talentMapEntry, validateFields, emptyValueFields);

        validateTalentMapInfoIsEmpty(talentMapEntry, emptyValueFields);

        setMustInputErrorMsg(dataEntity, emptyValueFields);
    }

    /**
     * Activity variant: the same flow as the template check, without "referstrategy".
     */
    private void actvMustInputValidate(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection talentMapEntry = dataEntity.getDataEntity().getDynamicObjectCollection("talentmapentry");
        List<String> emptyValueFields = Lists.newArrayList();
        List<String> validateFields = Lists.newArrayListWithExpectedSize(10);
        validateFields.add("gridtemplate");
        validateFields.add("xaxisdim");
        validateFields.add("yaxisdim");
        validateBasicInfoIsEmpty(talentMapEntry, validateFields, emptyValueFields);

        validateTalentMapInfoIsEmpty(talentMapEntry, emptyValueFields);

        setMustInputErrorMsg(dataEntity, emptyValueFields);
    }

    /**
     * Templates are checked on enable, on submit, or always when the template base data is configured as enabled.
     */
    private boolean tplShouldDoValidate() {
        // The "enable" operation always triggers the template checks. Otherwise a configured
        // status of "1" triggers them for any operation, and any other status limits them to
        // "submit". For example, "save" with status "0" returns false.
        String operateKey = getOperateKey();
        if (HRStringUtils.equals(operateKey, "enable")) {
            return true;
        }

        String enable = HRBaseDataConfigUtil.getEnableStatus("oatr_reacttpl");

        if (HRStringUtils.equals(enable, "1")) {
            return true;
        } else {
            return HRStringUtils.equals(operateKey, "submit");
        }
    }

    /**
     * Activities are checked when started or while they are in progress.
     */
    private boolean actShouldDoValidate(DynamicObject activityObj) {
        // The "start" operation always triggers the checks. Otherwise the entity's
        // "activitystatus" must equal the GOING code.
        if (getOperateKey().equals("start")) {
            return true;
        }
        String activityStatus = activityObj.getString("activitystatus");
        return HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode());
    }

    /**
     * Builds one message naming every missing field. Labels are appended in a fixed order,
     * whatever order the keys were added in, and duplicate keys do not repeat a label because only
     * contains is tested.
     */
    private void setMustInputErrorMsg(ExtendedDataEntity dataEntity, List<String> emptyValueFields) {

        // With no missing fields, no message is added.
        if (CollectionUtils.isEmpty(emptyValueFields)) {
            return;
        }

        String referStrategyName = ResManager.loadKDString("\u201c\u662f\u5426\u5141\u8bb8\u5728\u76d8\u70b9\u6d3b\u52a8\u4e2d\u8c03\u6574\u201d", "ReviewActivityTplTalMapValidator_0", "tdc-oatr-opplugin");
        String gridTemplateName = ResManager.loadKDString("\u201c\u5bab\u683c\u7c7b\u578b\u201d", "ReviewActivityTplTalMapValidator_1", "tdc-oatr-opplugin");
        String xAxisDimName = ResManager.loadKDString("\u201c\u6a2a\u8f74\u201d", "ReviewActivityTplTalMapValidator_2", "tdc-oatr-opplugin");
        String yAxisDimName = ResManager.loadKDString("\u201c\u7eb5\u8f74\u201d", "ReviewActivityTplTalMapValidator_3", "tdc-oatr-opplugin");

        String divideScaleName = ResManager.loadKDString("\u201c\u5212\u7ebf\u6807\u51c6\u201d", "ReviewActivityTplTalMapValidator_4", "tdc-oatr-opplugin");
        String customNumberName = ResManager.loadKDString("\u201c\u5bab\u683c\u5e8f\u53f7\u201d", "ReviewActivityTplTalMapValidator_5", "tdc-oatr-opplugin");
        String gridName = ResManager.loadKDString("\u201c\u5bab\u683c\u540d\u79f0\u201d", "ReviewActivityTplTalMapValidator_6", "tdc-oatr-opplugin");


        // Each matched label is followed by the separator loaded under key _7.
        StringBuilder emptyNames = new StringBuilder();
        String dotChar = ResManager.loadKDString("\u3001", "ReviewActivityTplTalMapValidator_7", "tdc-oatr-opplugin");

        if (emptyValueFields.contains("referstrategy")) {
            emptyNames.append(referStrategyName).append(dotChar);
        }

        if (emptyValueFields.contains("gridtemplate")) {
            emptyNames.append(gridTemplateName).append(dotChar);
        }

        if (emptyValueFields.contains("xaxisdim")) {
            emptyNames.append(xAxisDimName).append(dotChar);
        }

        if (emptyValueFields.contains("yaxisdim")) {
            emptyNames.append(yAxisDimName).append(dotChar);
        }

        if (emptyValueFields.contains("divideScale")) {
            emptyNames.append(divideScaleName).append(dotChar);
        }

        if (emptyValueFields.contains("customNumber")) {
            emptyNames.append(customNumberName).append(dotChar);
        }

        if (emptyValueFields.contains("gridName")) {
            emptyNames.append(gridName).append(dotChar);
        }

        // Keys that match none of the branches leave the builder empty, and then no message is
        // added.
        if (HRStringUtils.isNotEmpty(emptyNames.toString())) {
            // drop the trailing separator
            emptyNames.deleteCharAt(emptyNames.length() - 1);
            // The {0} placeholder receives the joined labels.
            String errorMsg = ResManager.loadKDString("\u8bf7\u6309\u8981\u6c42\u586b\u5199{0}\u3002", "ReviewActivityTplTalMapValidator_8", "tdc-oatr-opplugin",
                    emptyNames.toString());
            this.addErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * A field is reported if any row lacks it. The per-field flags keep each key from being added
     * more than once across rows; for example, if two rows both lack "xaxisdim", it is added once.
     * Only fields named in validateFields are checked.
     */
    private void validateBasicInfoIsEmpty(DynamicObjectCollection talentMapEntry, List<String> validateFields, List<String> emptyValueFields) {
        boolean isReferStrategyEmpty = false;
        boolean isGridTemplateEmpty = false;
        boolean isxAxisDimEmpty = false;
        boolean isyAxisDimEmpty = false;

        for (DynamicObject entry : talentMapEntry) {
            String referStrategy = entry.getString("referstrategy");
            if (validateFields.contains("referstrategy") && !isReferStrategyEmpty && HRStringUtils.isEmpty(referStrategy)) {
                emptyValueFields.add("referstrategy");
                isReferStrategyEmpty = true;
            }

            DynamicObject gridTemplate = entry.getDynamicObject("gridtemplate");
            if (validateFields.contains("gridtemplate") && !isGridTemplateEmpty && HRObjectUtils.isEmpty(gridTemplate)) {
                emptyValueFields.add("gridtemplate");
                isGridTemplateEmpty = true;
            }

            DynamicObject xAxisDim = entry.getDynamicObject("xaxisdim");
            if (validateFields.contains("xaxisdim") && !isxAxisDimEmpty && HRObjectUtils.isEmpty(xAxisDim)) {
                emptyValueFields.add("xaxisdim");
                isxAxisDimEmpty = true;
            }

            DynamicObject yAxisDim = entry.getDynamicObject("yaxisdim");
            if (validateFields.contains("yaxisdim") && !isyAxisDimEmpty && HRObjectUtils.isEmpty(yAxisDim)) {
                emptyValueFields.add("yaxisdim");
                isyAxisDimEmpty = true;
            }

        }
    }

    /**
     * Checks the divide-scale values and grid block number and name inside each row's JSON config.
     * The scan of further rows stops once any divide-scale gap has been found.
     */
    private void validateTalentMapInfoIsEmpty(DynamicObjectCollection talentMapEntry, List<String> emptyValueFields) {
        boolean scaleValueIsEmpty = false;
        for (DynamicObject mapEntry : talentMapEntry) {
            if (scaleValueIsEmpty) {
                break;
            }
            // Rows without a config string are skipped, not reported.
            String talentMapConfigData = mapEntry.getString("talentmapconfig_tag");
            if (HRStringUtils.isEmpty(talentMapConfigData)) {
                continue;
            }

            TalentMapConfigInfo talentMapConfigInfo = SerializationUtils.fromJsonString(talentMapConfigData, TalentMapConfigInfo.class);
            // The y axis is checked only when the x axis had no gap, so at most one "divideScale"
            // key is added per row.
            scaleValueIsEmpty = checkDivideScaleEmpty(talentMapConfigInfo.getxAxisInfo(), emptyValueFields);

            // the y axis is only checked when the x axis is complete
            if (!scaleValueIsEmpty) {
                scaleValueIsEmpty = checkDivideScaleEmpty(talentMapConfigInfo.getyAxisInfo(), emptyValueFields);
            }

            List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
            if (CollectionUtils.isEmpty(gridBlocks)) {
                // This returns from the whole method, so rows after one with no grid blocks are
                // not inspected.
                return;
            }
            // The flags are reset per row, so "customNumber" or "gridName" can be added once per
            // row. setMustInputErrorMsg tolerates such duplicates.
            boolean customNumberIsEmpty = false;
            boolean gridNameIsEmpty = false;
            for (GridBlockInfo gridBlock : gridBlocks) {
                String customNumber = gridBlock.getCustomNumber();
                String gridName = gridBlock.getName().getText();

                // Because of else-if, a block whose number is reported here has its name skipped
                // on this pass. Later blocks can still trigger "gridName".
                if (!customNumberIsEmpty && HRStringUtils.isEmpty(customNumber)) {
                    emptyValueFields.add("customNumber");
                    customNumberIsEmpty = true;
                } else if (!gridNameIsEmpty && HRStringUtils.isEmpty(gridName)) {
                    emptyValueFields.add("gridName");
                    gridNameIsEmpty = true;
                }
            }
        }
    }

    /**
     * Returns true if a divide scale value is missing. For score axes the last value may be empty when a max is set.
     */
    private boolean checkDivideScaleEmpty(AxisInfo axisInfo, List<String> emptyValueFields) {
        // A missing axis, scale or value array counts as complete, so no key is added.
        if (axisInfo == null || axisInfo.getDivideScale() == null) {
            return false;
        }

        String[] values = axisInfo.getDivideScale().getValues();
        if (values == null || values.length == 0) {
            return false;
        } else {
            // A missing value type counts as non-score, so any empty value is a gap.
            String valueType = axisInfo.getValueType() != null ? axisInfo.getValueType().getType() : "";
            String max = axisInfo.getDivideScale().getMax();
            boolean isScoreType = MapAxisValueTypeEnum.SCORE.getValue().equals(valueType);
            for (int i = 0; i < values.length; i++) {
                if (HRStringUtils.isEmpty(values[i])) {
                    // Example: a score axis with values ["10","20",""] and max "100" passes,
                    // because only the last value is empty and a max is set. With an empty max, or
                    // an empty middle value, "divideScale" is added and true is returned.
                    if (!isScoreType || i != values.length - 1 || HRStringUtils.isEmpty(max)) {
                        emptyValueFields.add("divideScale");
                        return true;
                    }
                }
            }
            return false;
        }
    }


    /**
     * An entity without talent-map rows skips all value checks.
     */
    private void valueEffectiveValidate(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection talentMapEntry = dataEntity.getDataEntity().getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry.isEmpty()){
            return;
        }
        List<String> customErrorType = Lists.newArrayListWithExpectedSize(10);

        validateTalentMapInfoEffective(talentMapEntry, customErrorType);

        setEffectiveErrorMsg(dataEntity, customErrorType);
    }

    /**
     * Maps collected codes to messages, adding each message at most once and in the fixed order
     * below, whatever order the codes were collected in.
     */
    private void setEffectiveErrorMsg(ExtendedDataEntity dataEntity, List<String> customErrorType) {
        String numberValueErrorMsg = ResManager.loadKDString("\u6570\u5b57\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", "ReviewActivityTplTalMapValidator_9", "tdc-oatr-opplugin");
        String divideScaleOverLengthErrorMsg = ResManager.loadKDString("\u5b57\u6bb5\u201c\u5212\u7ebf\u6807\u51c6\u201d\u8f93\u5165\u957f\u5ea6\u8d85\u51fa\u9650\u5b9a\u8303\u56f4\u3002", "ReviewActivityTplTalMapValidator_10", "tdc-oatr-opplugin");
        String divideScaleRepeatErrorMsg = ResManager.loadKDString("\u5212\u7ebf\u6807\u51c6\u91cd\u590d\u3002", "ReviewActivityTplTalMapValidator_11", "tdc-oatr-opplugin");
        String ratioOverLengthErrorMsg = ResManager.loadKDString("\u5b57\u6bb5\u201c\u5206\u5e03\u6bd4\u4f8b\u201d\u8f93\u5165\u957f\u5ea6\u8d85\u51fa\u9650\u5b9a\u8303\u56f4\u3002", "ReviewActivityTplTalMapValidator_12", "tdc-oatr-opplugin");
        String numberSizeErrorMsg = ResManager.loadKDString("\u8bf7\u6309\u4ece\u5c0f\u5230\u5927\u7684\u987a\u5e8f\u8f93\u5165\u5212\u7ebf\u6807\u51c6\u503c\u3002", "ReviewActivityTplTalMapValidator_13", "tdc-oatr-opplugin");
        String numberPercentOverMsg = ResManager.loadKDString("\u5b57\u6bb5\u201c\u5206\u5e03\u6bd4\u4f8b\u201d\u603b\u6bd4\u4f8b\u4e0d\u80fd\u8d85\u8fc7100%\u3002", "ReviewActivityTplTalMapValidator_14", "tdc-oatr-opplugin");
        String gridNameOverLengthErrorMsg = ResManager.loadKDString("\u5b57\u6bb5\u201c\u5bab\u683c\u540d\u79f0\u201d\u8f93\u5165\u957f\u5ea6\u8d85\u51fa\u9650\u5b9a\u8303\u56f4\u3002", "ReviewActivityTplTalMapValidator_15", "tdc-oatr-opplugin");
        String gridDescOverLengthErrorMsg = ResManager.loadKDString("\u5b57\u6bb5\u201c\u5bab\u683c\u63cf\u8ff0\u201d\u8f93\u5165\u957f\u5ea6\u8d85\u51fa\u9650\u5b9a\u8303\u56f4\u3002", "ReviewActivityTplTalMapValidator_16", "tdc-oatr-opplugin");

        // a number format error hides all other messages
        if (customErrorType.contains(TYPE_NUMBER_VALUE_ERROR)) {
            this.addErrorMessage(dataEntity, numberValueErrorMsg);
            return;
        }

        if (customErrorType.contains(TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR)) {
            this.addErrorMessage(dataEntity, divideScaleOverLengthErrorMsg);
        }

        if (customErrorType.contains(TYPE_DIVIDE_SCALE_REPEAT_ERROR)) {
            this.addErrorMessage(dataEntity, divideScaleRepeatErrorMsg);
        }

        if (customErrorType.contains(TYPE_RATIO_OVER_LENGTH_ERROR)) {
            this.addErrorMessage(dataEntity, ratioOverLengthErrorMsg);
        }

        if (customErrorType.contains(TYPE_NUMBER_SIZE_ERROR)) {
            this.addErrorMessage(dataEntity, numberSizeErrorMsg);
        }

        if (customErrorType.contains(TYPE_NUMBER_PERCENT_OVER)) {
            this.addErrorMessage(dataEntity, numberPercentOverMsg);
        }

        if (customErrorType.contains(TYPE_NAME_OVER_LENGTH_ERROR)) {
            this.addErrorMessage(dataEntity, gridNameOverLengthErrorMsg);
        }

        if (customErrorType.contains(TYPE_DESC_OVER_LENGTH_ERROR)) {
            this.addErrorMessage(dataEntity, gridDescOverLengthErrorMsg);
        }

        if (customErrorType.contains(TYPE_PERCENT_SUM_NOT_100)) {
            String percentSumNot100Msg = ResManager.loadKDString("\u5212\u7ebf\u6807\u51c6\u767e\u5206\u6bd4\u5408\u8ba1\u5e94\u4e3a100%\u3002", "ReviewActivityTplTalMapValidator_17", "tdc-oatr-opplugin");
            this.addErrorMessage(dataEntity, percentSumNot100Msg);
        }

        if (customErrorType.contains(TYPE_PERCENT_NOT_EMPTY)) {
            String percentNotEmptyMsg = ResManager.loadKDString("\u767e\u5206\u6bd4\u5212\u7ebf\u503c\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ReviewActivityTplTalMapValidator_18", "tdc-oatr-opplugin");
            this.addErrorMessage(dataEntity, percentNotEmptyMsg);
        }

    }

    /**
     * Runs every value check on each row that has a config string. Each config must carry both
     * axes with value type and divide scale, a distribution ratio and grid data, because the calls
     * chain through them directly. All codes from all rows go into one shared list.
     */
    private void validateTalentMapInfoEffective(DynamicObjectCollection talentMapEntry, List<String> customErrorType) {
        for (DynamicObject mapEntry : talentMapEntry) {
            String talentMapConfigData = mapEntry.getString("talentmapconfig_tag");
            if (HRStringUtils.isEmpty(talentMapConfigData)) {
                continue;
            }

            TalentMapConfigInfo talentMapConfigInfo = SerializationUtils.fromJsonString(talentMapConfigData, TalentMapConfigInfo.class);
            // The x axis is checked first, then the y axis. Each axis is checked only according to
            // its own value type.
            String type = talentMapConfigInfo.getxAxisInfo().getValueType().getType();
            String[] values = talentMapConfigInfo.getxAxisInfo().getDivideScale().getValues();
            valueTypeValidator(customErrorType, type, values);

            type = talentMapConfigInfo.getyAxisInfo().getValueType().getType();
            values = talentMapConfigInfo.getyAxisInfo().getDivideScale().getValues();
            valueTypeValidator(customErrorType, type, values);

            MapBlockRatioInfo[] ratioInfos = talentMapConfigInfo.getDistributionRatio().getValues();
            ratioValidator(customErrorType, ratioInfos);

            List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
            nameDescValidator(customErrorType, gridBlocks);
        }
    }

    /**
     * Reports at most one over-long name (more than 100 characters) and one over-long description
     * (more than 255 characters) across all blocks. Because of else-if, a block's description is
     * checked only when its name did not trip the first check.
     */
    private void nameDescValidator(List<String> customErrorType, List<GridBlockInfo> gridBlocks) {
        if (CollectionUtils.isEmpty(gridBlocks)) {
            return;
        }

        boolean nameOverLength = false;
        boolean descOverLength = false;
        for (GridBlockInfo gridBlock : gridBlocks) {
            String gridName = gridBlock.getName().getText();
            String gridDesc = gridBlock.getDesc().getText();
            if (!nameOverLength && HRStringUtils.isNotEmpty(gridName) && gridName.length() > 100) {
                customErrorType.add(TYPE_NAME_OVER_LENGTH_ERROR);
                nameOverLength = true;
            } else if (!descOverLength && HRStringUtils.isNotEmpty(gridDesc) && gridDesc.length() > 255) {
                customErrorType.add(TYPE_DESC_OVER_LENGTH_ERROR);
                descOverLength = true;
            }
        }
    }

    private void ratioValidator(List<String> customErrorType, MapBlockRatioInfo[] ratioInfos) {
        // A one-element array lets a single ratio reuse validateIsNumber, which takes an array.
        String[] values = new String[1];
        double sum = 0;

        for (MapBlockRatioInfo ratioInfo : ratioInfos) {
            // The percent sign is removed before checking. Empty ratios are skipped and add
            // nothing to the sum.
            String ratio = ratioInfo.getRatio().replace("%", "");
            if (HRStringUtils.isEmpty(ratio)) {
                continue;
            }
            values[0] = ratio;
            boolean isNum = validateIsNumber(values);
            if (!isNum) {
                // A non-numeric ratio stops the ratio checks at once. setEffectiveErrorMsg then
                // shows only the number format message.
                customErrorType.add(TYPE_NUMBER_VALUE_ERROR);
                return;
            }

            double percentVal = Double.parseDouble(ratio);
            sum += percentVal;

            // The running sum is tested after each ratio. For example, 60 then 50 gives 110 on the
            // second ratio, and the code is added then.
            if (sum > 100) {
                customErrorType.add(TYPE_NUMBER_PERCENT_OVER);
            }

            // total digit count
            String valueOnlyNum = ratio.replace(".", "");
            // Digits are counted without the decimal point. For example, "12.5" counts as 3 digits
            // against the limit of 23.
            if (valueOnlyNum.length() > 23) {
                customErrorType.add(TYPE_RATIO_OVER_LENGTH_ERROR);
            }

            // decimal places
            String[] splitNumber = ratio.split("\\.");
            // Example: "33.333" splits into ["33","333"]. Three decimal places exceed the limit of
            // 2, so the over-length code is added.
            if (splitNumber.length == 2 && splitNumber[1].length() > 2) {
                customErrorType.add(TYPE_RATIO_OVER_LENGTH_ERROR);
            }
        }
    }

    /**
     * Dispatches on the axis value type. A type other than score, percent or grade gets no value
     * checks.
     */
    private void valueTypeValidator(List<String> customErrorType, String type, String[] values) {
        if (type.equals(MapAxisValueTypeEnum.SCORE.getValue())) {
            scoreValueValidate(values, customErrorType);
        }
        if (type.equals(MapAxisValueTypeEnum.PERCENT.getValue())) {
            percentValueValidate(customErrorType, values);
        }
        if (type.equals(MapAxisValueTypeEnum.GRADE.getValue())) {
            gradeValueValidate(customErrorType, values);
        }
    }


    /**
     * Grade values are checked only for length (100 characters) and repetition, not for number
     * format.
     */
    private void gradeValueValidate(List<String> customErrorType, String[] values) {
        boolean isPass = validateValueLength(values, MapAxisValueTypeEnum.GRADE);
        if (!isPass) {
            customErrorType.add(TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR);
        }

        isPass = validateValueIsRepeat(values);
        if (!isPass) {
            customErrorType.add(TYPE_DIVIDE_SCALE_REPEAT_ERROR);
        }
    }

    /**
     * Returns false if any grade value occurs more than once; a value may hold several comma-separated grades.
     */
    private boolean validateValueIsRepeat(String[] values) {
        // Flattens the comma-separated grades and compares the list size with the size of a set.
        // Example: ["A","B,A"] gives [A,B,A]; the set has 2 items against 3, so false is returned.
        List<String> valueList = new ArrayList<>(values.length);
        for (String value : values) {
            // Empty values and values containing commas are split. The removeIf then drops any
            // empty pieces from the whole list, so empty entries are not counted as repeats.
            if (!value.contains(",") && HRStringUtils.isNotEmpty(value)) {
                valueList.add(value);
            } else {
                String[] mulValues = value.split(",");
                valueList.addAll(Arrays.asList(mulValues));
                valueList.removeIf(HRStringUtils::isEmpty);
            }
        }

        Set<String> valueSet = new HashSet<>(valueList);
        return valueSet.size() >= valueList.size();
    }

    private void percentValueValidate(List<String> customErrorType, String[] values) {
        // Percent signs are removed from a copy, so the deserialized values stay unchanged.
        String[] newValues = Arrays.stream(values).map(value -> value.replace("%", "")).toArray(String[]::new);

        // A number format failure stops the percent checks, and the format message then hides all
        // others.
        boolean isNum = validateIsNumber(newValues);
        if (!isNum) {
            customErrorType.add(TYPE_NUMBER_VALUE_ERROR);
            return;
        }

        boolean isPass = validateValueLength(newValues, MapAxisValueTypeEnum.PERCENT);
        if (!isPass) {
            customErrorType.add(TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR);
        }

        BigDecimal sum = BigDecimal.ZERO;
        for (String value : newValues) {
            // Example: ["30%","30%","40%"] gives a sum of 100 and passes, while "0%" becomes "0"
            // and adds the not-empty code and ends the loop.
            if (HRStringUtils.isEmpty(value) || "0".equals(value)) {
                customErrorType.add(TYPE_PERCENT_NOT_EMPTY);
                return;
            }

            // Each value is read as a decimal, so percentages with decimal places feed the sum in full.
            sum = sum.add(new BigDecimal(value));
        }

        if (sum.compareTo(BigDecimal.valueOf(100)) != 0) {
            customErrorType.add(TYPE_PERCENT_SUM_NOT_100);
        }
    }

    /**
     * Number format is checked first. Only numeric values go on to the length and ascending-order
     * checks.
     */
    private void scoreValueValidate(String[] values, List<String> customErrorType) {
        boolean isNum = validateIsNumber(values);
        if (!isNum) {
            customErrorType.add(TYPE_NUMBER_VALUE_ERROR);
            return;
        }

        boolean isPass = validateValueLength(values, MapAxisValueTypeEnum.SCORE);
        if (!isPass) {
            customErrorType.add(TYPE_DIVIDE_SCALE_OVER_LENGTH_ERROR);
        }

        isPass = validateNumberSmallToLarge(values);
        if (!isPass) {
            customErrorType.add(TYPE_NUMBER_SIZE_ERROR);
        }
    }

    /**
     * Checks value lengths: scores allow 23 digits with 4 decimals, percentages 23 digits with 2 decimals,
     * grades 100 characters.
     */
    private boolean validateValueLength(String[] values, MapAxisValueTypeEnum valueType) {
        // Score values allow at most 23 digits in total and 4 decimal places. Example: "12.345"
        // has 5 digits and 3 decimals and passes here, but would fail the percent rule of 2
        // decimals.
        if (HRStringUtils.equals(valueType.getValue(), MapAxisValueTypeEnum.SCORE.getValue())) {
            for (String value : values) {
                if (!HRStringUtils.isEmpty(value)) {
                    String valueOnlyNum = value.replace(".", "");
                    if (valueOnlyNum.length() > 23) {
                        return false;
                    }
                    String[] splitNumber = value.split("\\.");
                    if (splitNumber.length == 2 && splitNumber[1].length() > 4) {
                        return false;
                    }
                }
            }
            return true;
        }

        if (HRStringUtils.equals(valueType.getValue(), MapAxisValueTypeEnum.PERCENT.getValue())) {
            for (String value : values) {
                if (!HRStringUtils.isEmpty(value)) {
                    String valueOnlyNum = value.replace(".", "");
                    if (valueOnlyNum.length() > 23) {
                        return false;
                    }
                    String[] splitNumber = value.split("\\.");
                    if (splitNumber.length == 2 && splitNumber[1].length() > 2) {
                        return false;
                    }
                }
            }
            return true;
        }

        // Grade values are limited to 100 characters each. Empty values are ignored for every
        // type.
        if (HRStringUtils.equals(valueType.getValue(), MapAxisValueTypeEnum.GRADE.getValue())) {
            for (String value : values) {
                if (!HRStringUtils.isEmpty(value)) {
                    if (value.length() > 100) {
                        return false;
                    }
                }
            }
            return true;
        }

        // Any other value type always passes.
        return true;
    }


    /**
     * Returns false unless the non-empty values are positive and strictly ascending.
     */
    private boolean validateNumberSmallToLarge(String[] values) {
        // Starting from 0 means the first non-empty value must be positive. Example:
        // ["10","","20"] passes because empties are skipped, while ["10","5"] fails on 5.
        double lastNum = 0;
        for (String value : values) {
            if (!HRStringUtils.isEmpty(value)) {
                double currentValue = Double.parseDouble(value);
                if (currentValue <= lastNum) {
                    return false;
                }
                lastNum = currentValue;
            }
        }

        return true;
    }


    /**
     * The whole array fails as soon as one value fails the isNumeric test.
     */
    private boolean validateIsNumber(String[] values) {
        for (String value : values) {
            boolean numeric = StringUtils.isNumeric(value);
            if (!numeric) {
                return false;
            }
        }

        return true;
    }

}
