package unnamed;

/** Marker of hidden value items: they are not shown and not laid out. */
public interface HiddenItem {
}
