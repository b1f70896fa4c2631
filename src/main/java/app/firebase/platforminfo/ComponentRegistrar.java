package app.firebase.platforminfo;

/** A library name and version reported by a component. */
public interface ComponentRegistrar {
}
