package unnamed;

/** An element that the insert-sort helpers order. */
public interface Sortable {
	/** Negative, zero or positive as this sorts before, with or after other. */
	int compareForSort(Sortable other);
}
