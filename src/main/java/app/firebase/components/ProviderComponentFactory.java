/*
 * Component factory that ignores its dependency map and returns the same ProviderArgs on every
 * create call, so each resolution yields that one fixed name and version.
 */
package app.firebase.components;

import java.util.Map;

import app.firebase.platforminfo.ComponentRegistrar;
import app.firebase.platforminfo.ProviderArgs;

/** Hands out one fixed library name and version. */
public final class ProviderComponentFactory implements ComponentFactory<ComponentRegistrar> {
    public final ProviderArgs args;

    public ProviderComponentFactory(ProviderArgs args) {
        this.args = args;
    }

    @Override
    public ComponentRegistrar create(Map<Class<?>, Object> dependencies) {
        return args;
    }
}
