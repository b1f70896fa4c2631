package com.alnolix.mpos.sdk.data;

public class QuickflowConfiguration {

    public final Boolean enabled;

    public QuickflowConfiguration(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Method that contains Boolean representing if Quickflow is enabled
     *
     * @return Boolean representing if Quickflow is enabled
     */
    public boolean isEnabled() {
        // The Boolean is unboxed here, so enabled must not be null when this is called, or a
        // NullPointerException is thrown.
        return enabled;
    }

    @Override
    public String toString() {
        return "QuickflowConfiguration{" +
                "enabled=" + enabled +
                '}';
    }
}
