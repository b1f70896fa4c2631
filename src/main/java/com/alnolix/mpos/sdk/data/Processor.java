/*
 * Identifies a processor by name together with its profile and the profile's last-modified value.
 * All three are strings fixed at construction.
 */
package com.alnolix.mpos.sdk.data;

public class Processor {
    public final String name;
    public final String processorProfile;
    /**
     * Kept as a String and never parsed here, so its format is whatever the supplier provided.
     */
    public final String processorProfileLastModified;

    /**
     * Takes three positional String arguments, so a swapped pair still compiles.
     */
    public Processor(String name, String processorProfile, String processorProfileLastModified) {
        this.name = name;
        this.processorProfile = processorProfile;
        this.processorProfileLastModified = processorProfileLastModified;
    }

    public String getName() {
        return this.name;
    }

    public String getProcessorProfile() {
        return this.processorProfile;
    }

    public String getProcessorProfileLastModified() {
        return this.processorProfileLastModified;
    }

    /**
     * Quotes each value, so a null appears as 'null'.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Processor{");
        sb.append("name='").append(this.name).append('\'');
        sb.append(", processorProfile='").append(this.processorProfile).append('\'');
        sb.append(", processorProfileLastModified='").append(this.processorProfileLastModified).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
