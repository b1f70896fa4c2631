/*
 * Holds three immutable settings: a configuration mode, a locale and a retry count. An instance
 * comes either from the public two-argument constructor, which leaves locale null, or from
 * Builder. Builder's fields are copied once when build() runs. Any value that is not set stays
 * null.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.ConfigMode;

import java.util.Locale;

public class Preference {
    public final ConfigMode configMode;
    public final Locale locale;
    public final Integer retryCount;

    /**
     * A mutable, chainable builder: each setter returns this. build() may be called more than
     * once, and each call snapshots the values set at that moment.
     */
    public static class Builder {
        public ConfigMode configMode;
        public Locale locale;
        public Integer retryCount;

        public Preference build() {
            return new Preference(this);
        }

        public Builder setConfigMode(ConfigMode configMode) {
            this.configMode = configMode;
            return this;
        }

        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder setRetryCount(Integer retryCount) {
            this.retryCount = retryCount;
            return this;
        }
    }

    /**
     * locale is always null on this path. Use Builder when a locale is needed.
     */
    public Preference(ConfigMode configMode, Integer retryCount) {
        this.configMode = configMode;
        this.retryCount = retryCount;
        this.locale = null;
    }

    /**
     * Copies the builder's current values, so changes made to the builder afterwards do not reach
     * this instance.
     */
    private Preference(Builder builder) {
        this.configMode = builder.configMode;
        this.retryCount = builder.retryCount;
        this.locale = builder.locale;
    }

    public ConfigMode getConfigMode() {
        return this.configMode;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public Integer getRetryCount() {
        return this.retryCount;
    }

    /**
     * Puts each setting on its own line. A null setting prints as the text null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Preference{");
        sb.append("\n configMode='").append(this.configMode).append('\'');
        sb.append("\n retryCount=").append(this.retryCount).append('\'');
        sb.append("\n locale=").append(this.locale);
        sb.append('}');
        return sb.toString();
    }
}
