/*
 * Data that reports its load state and size and can be released.
 */
package unnamed;

public interface Resource {
    boolean isLoaded();

    int getLength();

    void release();
}
