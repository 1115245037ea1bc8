package kd.tdc.oatr.opplugin.activity.reviewobj;

import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 参评对象批量新增保存操作插件
 */
public final class ReviewObjectNewOp extends HRDataBaseOp {
}
