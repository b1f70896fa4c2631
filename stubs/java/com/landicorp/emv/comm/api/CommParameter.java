// Stand-in for the reader comm library's audio link settings.
package com.landicorp.emv.comm.api;

/**
 * Stand-in for the reader comm library's audio link settings: the output volume scale found by
 * a calibration.
 */
public class CommParameter {

    public final String scale;

    public CommParameter(String scale) {
        this.scale = scale;
    }
}
