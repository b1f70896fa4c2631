package app.device;

import app.roam.types.RoamAction;

import java.util.HashMap;

/**
 * Parameters for an 'email receipt' request.
 */
public class EmailReceiptParams extends HashMap<String,String> {

    public final OfflineUploader.UploadTask kind;
    /**
     * kind is kept as a field, not a map entry; the map holds only DF48 and DF39.
     */
    public EmailReceiptParams(OfflineUploader.UploadTask kind) {
        super();
        this.kind = kind;

        //	DF48 - Offline Action (Email Receipt)
        //	DF39 - Received Response Code
        put("DF48", RoamAction.EmailReceipt.toString());
        put("DF39", "0000");
    }
}
