/*
 * Single no-argument callback, which DeviceManager2.startSetup takes in this code.
 */
package payment.callback;

public interface DoneCallback {

    void done();
}
