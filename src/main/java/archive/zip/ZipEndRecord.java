package archive.zip;

/**
 * The central directory's place in a ZIP file, as read from the end-of-central-directory record by
 * DeviceUtils.readZipEndRecord.
 */
public class ZipEndRecord {
    /** Size of the central directory in bytes. */
    public long size;
    /** Offset of the central directory from the start of the file. */
    public long offset;
}
