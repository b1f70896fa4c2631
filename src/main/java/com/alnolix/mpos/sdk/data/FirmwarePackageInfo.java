/*
 * Names a firmware package with its version text and the processor profile names it works with.
 * All three values are fixed at construction.
 */
package com.alnolix.mpos.sdk.data;

import java.util.List;

public class FirmwarePackageInfo {
    public final List<String> compatibleProcessorProfiles;
    public final String packageName;
    public final String versionInfo;

    /**
     * The list reference is stored as given, not copied. Later changes to the caller's list show
     * up through getCompatibleProcessorProfiles, and final only fixes the reference.
     */
    public FirmwarePackageInfo(String packageName, String versionInfo, List<String> compatibleProcessorProfiles) {
        this.packageName = packageName;
        this.versionInfo = versionInfo;
        this.compatibleProcessorProfiles = compatibleProcessorProfiles;
    }

    public List<String> getCompatibleProcessorProfiles() {
        return this.compatibleProcessorProfiles;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getVersionInfo() {
        return this.versionInfo;
    }

    /**
     * The list is rendered by its own toString, for example [a, b] for a standard List. A null
     * list prints as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FirmwarePackageInfo{");
        sb.append("packageName='").append(this.packageName).append('\'');
        sb.append(", versionInfo='").append(this.versionInfo).append('\'');
        sb.append(", compatibleProcessorProfiles=").append(this.compatibleProcessorProfiles);
        sb.append('}');
        return sb.toString();
    }
}
