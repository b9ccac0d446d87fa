/*
 * Adds no members to ItemListScreen, so all behaviour comes from that parent.
 */
package unnamed;

public final class EmptyList extends ItemListScreen {
}
