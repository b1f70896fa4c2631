/*
 * Callback with a single method, done, for the end of a release.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface ReleaseHandler {

    void done();
}
