/*
 * Identifies an interface in the dependency graph by its class, a set-or-single flag and an
 * optional qualifier, and compares by value so it can serve as a hash key.
 */
package app.firebase.components;

/** An interface as the dependency graph sees it: alone, or as a set several providers share. */
public final class ComponentKey {
    public final Class<?> interfaceClass;
    public final boolean multiple;
    public final Object qualifier;

    public ComponentKey(Class<?> interfaceClass, boolean multiple, Object qualifier) {
        this.interfaceClass = interfaceClass;
        this.multiple = multiple;
        this.qualifier = qualifier;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComponentKey)) {
            return false;
        }
        ComponentKey other = (ComponentKey) o;
        // The qualifier is compared null-safely, so two keys with null qualifiers are equal; keys
        // that differ only in multiple are not equal.
        return interfaceClass.equals(other.interfaceClass) && multiple == other.multiple
                && (qualifier == null ? other.qualifier == null : qualifier.equals(other.qualifier));
    }

    @Override
    public int hashCode() {
        return ((interfaceClass.hashCode() ^ 1000003) * 1000003 ^ Boolean.valueOf(multiple).hashCode()) * 1000003
                ^ (qualifier == null ? 0 : qualifier.hashCode());
    }
}
