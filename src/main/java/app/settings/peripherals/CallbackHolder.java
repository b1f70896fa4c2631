package app.settings.peripherals;

/**
 * getCallback returns whatever callback_ holds, initially the constructor argument.
 */
public class CallbackHolder implements CallbackProvider {

    public CallbackHolder(final CallbackProvider.Callback callback) { callback_=callback; }

    @Override
    public CallbackProvider.Callback getCallback() { return callback_; }

    public CallbackProvider.Callback callback_;

}
