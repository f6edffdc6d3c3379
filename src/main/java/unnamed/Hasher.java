package unnamed;

public interface Hasher
{
    int hash(Object value);
}
