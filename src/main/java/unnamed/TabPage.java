package unnamed;

public interface TabPage {
    void attachTab(final PageTab tab);
}
