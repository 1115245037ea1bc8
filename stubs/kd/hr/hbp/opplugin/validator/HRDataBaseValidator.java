/*
 * Stand-in for the HR base layer's validator base; its own validate checks nothing.
 */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
