/*
 * A string list that holds three fixed keys, added in order when it is constructed.
 */
package app.firsttimesetup;

import java.util.ArrayList;

public class UploadDialogKeys extends ArrayList<String> {

    public UploadDialogKeys(LoginFragment.UploadDialogListener instance) {
        add("upload_4x");
        add("DIALOG_UPLOAD4X_COMPLETED");
        add("DIALOG_UPLOAD4X_INCOMPLETE");
    }
}
