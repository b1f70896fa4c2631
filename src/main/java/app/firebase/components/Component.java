package app.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A provider of one or more interfaces for the component container, with the dependencies its
 * factory needs. Type 0 is a plain value; type 1 is one member of a set that several components
 * may contribute to.
 */
public final class Component<T> {

    public final Set<Class<? super T>> providedInterfaces;
    public final Set<Dependency> dependencies;
    public final int type;
    public final ComponentFactory<T> factory;

    public Component(Set<Class<? super T>> providedInterfaces, Set<Dependency> dependencies, int type, ComponentFactory<T> factory) {
        this.providedInterfaces = Collections.unmodifiableSet(providedInterfaces);
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.type = type;
        this.factory = factory;
    }

    /**
     * True for a plain value component. Set components (type 1) may be provided by several
     * components, so CommonUtils.resolveDependencyGraph keys them as multiple.
     */
    public boolean allowsMultiple() {
        return type == 0;
    }

    @SafeVarargs
    public static <T> Builder<T> builder(Class<T> anInterface, Class<? super T>... additionalInterfaces) {
        return new Builder<>(anInterface, additionalInterfaces);
    }

    public static final class Builder<T> {
        public final Set<Class<? super T>> providedInterfaces = new LinkedHashSet<>();
        public final Set<Dependency> dependencies = new HashSet<>();
        public int type;
        public ComponentFactory<T> factory;

        @SafeVarargs
        public Builder(Class<T> anInterface, Class<? super T>... additionalInterfaces) {
            providedInterfaces.add(anInterface);
            providedInterfaces.addAll(Arrays.asList(additionalInterfaces));
        }

        /** A component may not depend on an interface it provides itself. */
        public Builder<T> add(Dependency dependency) {
            if (providedInterfaces.contains(dependency.interfaceClass)) {
                throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
            }
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            if (factory == null) {
                throw new NullPointerException("Null factory");
            }
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new Component<>(new LinkedHashSet<>(providedInterfaces), new HashSet<>(dependencies), type, factory);
        }
    }
}
