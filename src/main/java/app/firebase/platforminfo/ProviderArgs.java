/*
 * Immutable library name and version returned as a ComponentRegistrar; the constructor checks
 * libraryName first, then version, and throws NullPointerException naming whichever is null.
 */
package app.firebase.platforminfo;

/** Name and version of one library. */
public final class ProviderArgs implements ComponentRegistrar {
    public final String libraryName;
    public final String version;

    public ProviderArgs(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.libraryName = libraryName;
        this.version = version;
    }
}
