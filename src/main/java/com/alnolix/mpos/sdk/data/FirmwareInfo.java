/*
 * Describes one firmware image and the processor profile it is tied to: profile name and version,
 * firmware version, description and file size. All five values are set by the constructor and kept
 * in public mutable fields. toString formats them for logging.
 */
package com.alnolix.mpos.sdk.data;

public class FirmwareInfo {
    public String firmwareDescription;
    /**
     * Stored as a boxed Long, so it can be null. A caller that unboxes the getter's result to a
     * long gets a NullPointerException in that case.
     */
    public Long firmwareFileSize;
    public String firmwareVersion;
    public String processorProfileName;
    public String processorProfileVersion;

    /**
     * The argument order is profile name, profile version, firmware version, description, size,
     * which differs from the field declaration order. The four String parameters can be swapped
     * without a compile error.
     */
    public FirmwareInfo(String processorProfileName, String processorProfileVersion, String firmwareVersion, String firmwareDescription, Long firmwareFileSize) {
        this.processorProfileName = processorProfileName;
        this.processorProfileVersion = processorProfileVersion;
        this.firmwareVersion = firmwareVersion;
        this.firmwareDescription = firmwareDescription;
        this.firmwareFileSize = firmwareFileSize;
    }

    public String getFirmwareDescription() {
        return this.firmwareDescription;
    }

    public Long getFirmwareFileSize() {
        return this.firmwareFileSize;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public String getProcessorProfileName() {
        return this.processorProfileName;
    }

    public String getProcessorProfileVersion() {
        return this.processorProfileVersion;
    }

    /**
     * StringBuilder.append prints a null value as the text null, including a null
     * firmwareFileSize.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FirmwareInfo{");
        sb.append("'processorProfileName='").append(this.processorProfileName).append('\'');
        sb.append(", processorProfileVersion=").append(this.processorProfileVersion).append('\'');
        sb.append(", firmwareVersion=").append(this.firmwareVersion).append('\'');
        sb.append(", firmwareDescription='").append(this.firmwareDescription).append('\'');
        sb.append(", firmwareFileSize=").append(this.firmwareFileSize).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
