package unnamed;

public interface ContentOpener {
    public void open(String url);
}
