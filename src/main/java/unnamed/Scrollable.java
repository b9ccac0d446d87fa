package unnamed;

/** A screen whose content scrolls; Screen paints and drives its scroll bar. */
public interface Scrollable {
	boolean hasScrollbar();

	/** Total height of the content in pixels. */
	int getContentHeight();

	/** Height of the visible part of the content. */
	int getPageHeight();

	/** Current scroll offset of the content. */
	int getScrollPos();

	void pageUp();

	void pageDown();

	/** Thumb drag: y is the pointer, offset the pointer's distance from the thumb top. */
	void scrollByFraction(int y, int offset);
}
