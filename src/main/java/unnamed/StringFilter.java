package unnamed;

public interface StringFilter
{
    public abstract boolean accept(String s);
}
