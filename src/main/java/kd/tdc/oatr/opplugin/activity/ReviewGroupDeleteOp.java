/*
 * Deletes with only the inherited base-operation behaviour, adding nothing.
 */
package kd.tdc.oatr.opplugin.activity;

import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class ReviewGroupDeleteOp extends HRDataBaseOp {

}
