package com.valnetia.roamreaderunifiedapi.data;

/**
 * One file entry of the reader's version record. The entry is fixed-width text: a 16-character
 * name, the 5-character file type at 16, a kind letter at 21 ('P' for parameter files), the
 * 4-character version at 22 and the 2-character version flag at 26. A shorter entry leaves the
 * fields null.
 */
public class FileVersionInfo {

    public final String fileType;
    public final String version;
    public final String verFlag;

    public FileVersionInfo(String entry) {
        if (entry != null && entry.length() >= 28) {
            fileType = entry.substring(16, 21);
            version = entry.substring(22, 26);
            verFlag = entry.substring(26, 28);
        } else {
            fileType = null;
            version = null;
            verFlag = null;
        }
    }
}
