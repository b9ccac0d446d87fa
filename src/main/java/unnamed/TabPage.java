package unnamed;

public interface TabPage {
    void attachTab(final ImageSlot tab);
}
