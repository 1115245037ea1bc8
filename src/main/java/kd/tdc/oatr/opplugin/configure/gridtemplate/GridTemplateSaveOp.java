/*
 * Hooks the save operation of grid templates: it asks for gridconfig_tag to be loaded and adds the
 * grid template save validator after the base class's validators.
 */
package kd.tdc.oatr.opplugin.configure.gridtemplate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.configure.gridtemplate.GridTemplateSaveValidator;

/**
 * 九宫格模板-保存
 */
public final class GridTemplateSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // The key is appended to the existing list and the list is set back, so keys requested
        // earlier stay in place.
        fieldKeys.addAll(Lists.newArrayList("gridconfig_tag"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);

        args.addValidator(new GridTemplateSaveValidator());
    }
}
