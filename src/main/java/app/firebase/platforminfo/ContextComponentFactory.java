/*
 * Creates a ProviderArgs pairing the fixed libraryName with a version that the ContextProvider
 * extracts from the Context stored under Context.class in the dependency map.
 */
package app.firebase.platforminfo;

import android.content.Context;

import java.util.Map;

import app.firebase.components.ComponentFactory;

/** Reports a library whose version is read from the application context. */
public final class ContextComponentFactory implements ComponentFactory<ComponentRegistrar> {
    public final String libraryName;
    public final ContextProvider<Context> provider;

    public ContextComponentFactory(String libraryName, ContextProvider<Context> provider) {
        this.libraryName = libraryName;
        this.provider = provider;
    }

    @Override
    public ComponentRegistrar create(Map<Class<?>, Object> dependencies) {
        // A null version from the extractor makes the ProviderArgs constructor throw
        // NullPointerException.
        return new ProviderArgs(libraryName, provider.extract((Context) dependencies.get(Context.class)));
    }
}
