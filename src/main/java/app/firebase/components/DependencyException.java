package app.firebase.components;

import java.util.Arrays;
import java.util.List;

/** The components that depend on each other in a cycle. */
public class DependencyException extends RuntimeException {
    public final List<Component<?>> componentsInCycle;

    public DependencyException(List<Component<?>> componentsInCycle) {
        super("Dependency cycle detected: " + Arrays.toString(componentsInCycle.toArray()));
        this.componentsInCycle = componentsInCycle;
    }
}
