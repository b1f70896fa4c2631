package app.firebase.components;

import java.util.Map;

/** Builds a component's instance from the instances of its dependencies, keyed by interface. */
public interface ComponentFactory<T> {
    T create(Map<Class<?>, Object> dependencies);
}
