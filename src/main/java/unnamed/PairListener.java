package unnamed;

public interface PairListener
{
    void onEvent(final String p0, final String p1);
}
