/*
 * Stand-in for the HR base layer's operation plug-in base; it adds nothing to the host's base.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
