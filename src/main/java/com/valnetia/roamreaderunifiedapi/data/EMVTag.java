package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

/**
 * A data object that a command may carry, named by its Parameter.
 */
public class EMVTag {

    private final Parameter param;

    public EMVTag(Parameter param) {
        this.param = param;
    }

    public Parameter getParam() {
        return param;
    }
}
