/*
 * Supplies the storage paths and installation identifier that the native layer asks for. It uses
 * the app's private files directory, plus a private file named installationID that holds a
 * generated UUID.
 */
package com.alnolix.mpos.sdk.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class NativeDelegateImpl extends NativeDelegate {

    /**
     * Resolved once in the constructor; both path getters derive from it.
     */
    public final String filesDirectory;
    public Context context;

    public NativeDelegateImpl(Context context) {
        this.context = context;
        filesDirectory = context.getFilesDir().getAbsolutePath();
    }

    @Override
    public String getInstallationIdentifier() {
        // Starts empty so that a missing or unreadable file falls through to the regeneration
        // branch below; readLine also returns null for an empty file.
        String installationId = "";
        try {
            FileInputStream fOut = context.openFileInput("installationID");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fOut));
            installationId = reader.readLine();
            reader.close();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (installationId == null || installationId.isEmpty()) {
            // Writes a fresh UUID, then calls itself again so the value returned is the one read
            // back from disk.
            setInstallationIdentifier();
            return getInstallationIdentifier();
        } else {
            return installationId;
        }
    }

    public void setInstallationIdentifier() {
        String id = getUUID();
        try {
            FileOutputStream fileoutputstream;
            // MODE_PRIVATE replaces any existing content, so calling this directly discards the
            // previous identifier.
            fileoutputstream = context.openFileOutput("installationID", Context.MODE_PRIVATE);
            fileoutputstream.write(id.getBytes());
            fileoutputstream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public String getDatabasePath() {
        return filesDirectory;
    }

    @Override
    public String getFirmwaresPath() {
        return filesDirectory + "/firmwares";
    }
}
