package unnamed;

public interface UrlSchemeHandler
{
    public abstract boolean accept(String url);
}
