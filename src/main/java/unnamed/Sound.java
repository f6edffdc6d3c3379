package unnamed;

public interface Sound {
    boolean isLoaded();

    int getLength();

    void release();
}
