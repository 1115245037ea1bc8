/*
 * Checks the grid blocks of a grid template (gridconfig_tag, a JSON list of blocks) before save or
 * submit: every block needs a number and a name, a name may have at most 100 and a description at
 * most 255 characters. Each broken rule adds one error to the template, however many blocks break
 * it.
 */
package kd.tdc.oatr.opplugin.validate.configure.gridtemplate;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;

/**
 * 九宫格模板-保存校验器
 */
public class GridTemplateSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String gridConfig = dataEntity.getDataEntity().getString("gridconfig_tag");
            if (HRStringUtils.isEmpty(gridConfig)) {
                continue;
            }
            List<GridBlockInfo> gridBlocks = SerializationUtils.fromJsonStringToList(gridConfig, GridBlockInfo.class);
            Set<String> errors = new LinkedHashSet<>();
            for (GridBlockInfo gridBlock : gridBlocks) {
                String name = gridBlock.getName() == null ? null : gridBlock.getName().getText();
                String desc = gridBlock.getDesc() == null ? null : gridBlock.getDesc().getText();
                if (HRStringUtils.isEmpty(gridBlock.getCustomNumber())) {
                    errors.add(ResManager.loadKDString("请填写宫格编号。", "GridTemplateSaveValidator_0", "tdc-oatr-opplugin"));
                }
                if (HRStringUtils.isEmpty(name)) {
                    errors.add(ResManager.loadKDString("请填写宫格名称。", "GridTemplateSaveValidator_1", "tdc-oatr-opplugin"));
                } else if (name.length() > 100) {
                    errors.add(ResManager.loadKDString("宫格名称不能超过100个字符。", "GridTemplateSaveValidator_2", "tdc-oatr-opplugin"));
                }
                if (HRStringUtils.isNotEmpty(desc) && desc.length() > 255) {
                    errors.add(ResManager.loadKDString("宫格描述不能超过255个字符。", "GridTemplateSaveValidator_3", "tdc-oatr-opplugin"));
                }
            }
            errors.forEach(error -> addErrorMessage(dataEntity, error));
        }
    }
}
