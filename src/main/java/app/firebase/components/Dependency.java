/*
 * Value object describing one dependency by interface, kind and injection style; equality covers
 * all three fields, so a set of dependencies keeps one entry per distinct combination.
 */
package app.firebase.components;

/**
 * A component's need for another interface. type: 0 optional, 1 required, 2 a set of all
 * providers. injection: 0 direct (the instance itself), 1 through a provider.
 */
public final class Dependency {
    public final Class<?> interfaceClass;
    public final int type;
    public final int injection;

    public Dependency(Class<?> interfaceClass, int type, int injection) {
        // The class is mandatory because equals and hashCode use it without a null check.
        if (interfaceClass == null) {
            throw new NullPointerException("Null dependency anInterface.");
        }
        this.interfaceClass = interfaceClass;
        this.type = type;
        this.injection = injection;
    }

    public static Dependency required(Class<?> anInterface) {
        // Required and injected directly: type 1, injection 0.
        return new Dependency(anInterface, 1, 0);
    }

    public boolean isSet() {
        return type == 2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dependency)) {
            return false;
        }
        Dependency other = (Dependency) o;
        // Classes are compared by identity; hashCode combines the same three fields to stay
        // consistent with this.
        return interfaceClass == other.interfaceClass && type == other.type && injection == other.injection;
    }

    @Override
    public int hashCode() {
        return (interfaceClass.hashCode() * 31 + type) * 31 + injection;
    }
}
