package app.firebase.components;

import java.util.HashSet;
import java.util.Set;

/** A component in the dependency graph with its links in both directions. */
public final class ComponentNode {
    public final Component<?> component;
    public final Set<ComponentNode> dependencies = new HashSet<>();
    public final Set<ComponentNode> dependents = new HashSet<>();

    public ComponentNode(Component<?> component) {
        this.component = component;
    }

    public boolean hasNoDependencies() {
        return dependencies.isEmpty();
    }
}
