package unnamed;

/**
 * A separate interface from java.lang.Comparable; implementing only this does not make a class
 * Comparable.
 */
public interface Sortable
{
    int compareTo(Object other);
}
