/*
 * Reads its title and description from a property stream. On reload it drives its own background
 * Controller, which is created once and reset on later reloads, and that controller delivers
 * loaded pages back through receive. receive removes the items it spliced in last time, which
 * pending tracks. It then inserts the loaded page's items after this item in the host FormPage,
 * redisplays the page, and runs the callback with the stored position, this item's name and this
 * item's index. Nothing happens unless the host screen is a FormPage.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// A frame: a form item that loads another page and inserts that page's items after itself (scripts: view.reloadFrame, view.onFrameLoaded).
public final class FrameItem extends PageItem implements AttributeHandler, DataSink, Streamable {
	public String title;
	public String description;
	/**
	 * Items this frame inserted into the host page on the last receive; the next receive uses this
	 * list to find and remove them.
	 */
	private Vector pending = new Vector();
	private ScriptRunner callback;
	private int position;
	public Controller frameController;

	private FrameItem(ItemListScreen screen) {
		super(screen, 0);
	}

	public FrameItem(ItemListScreen screen, InputStream in) throws IOException {
		this(screen);
		StreamUtil.readInto(in, this);
	}

	public void readProperty(byte key, byte[] data) throws IOException {
		switch (key) {
			case 1:
				title = StringUtil.fromBytes(data);
				break;
			case 2:
				description = StringUtil.fromBytes(data);
				break;
			default:
				super.readProperty(key, data);
		}
	}

	public PageItem createInstance(String suffix) {
		FrameItem copy = new FrameItem(screen);
		copy.title = title;
		copy.description = description;
		return copy;
	}

	public boolean hasUrl() {
		return false;
	}

	/**
	 * The position is copied into the callback's state just before the callback runs in receive.
	 */
	public void setCallback(ScriptRunner scriptRunner, int position) {
		this.callback = scriptRunner;
		this.position = position;
	}

	public void resetPage() {
		frameController.currentPage.reset();
	}

	private void ensureController() {
		if (frameController != null) {
			return;
		}
		frameController = new Controller();
		// The controller runs in the background, keeps no history, and hands its pages to this
		// item as the sink.
		frameController.attach(frameController.currentPage);
		frameController.setSink(this);
		frameController.background = true;
		frameController.keepHistory = false;
	}

	public void reload(boolean showList) {
		ItemListScreen screen = this.screen;
		if (screen == null || !(screen instanceof FormPage)) {
			return;
		}
		if (frameController == null) {
			ensureController();
		} else {
			frameController.reset();
		}
		String url = screen.resolveUrl(getUrl());
		if (showList) {
			frameController.load(url, null, frameController.currentPage, null, true, false);
		} else {
			frameController.open(null, url, 0, null);
		}
	}

	public void flush() {
	}

	/**
	 * Replaces the items this group inserted earlier with the items of the
	 * loaded page, placed directly after this group.
	 */
	public void receive(Object result, FormPage loadedPage, byte[] data) {
		if (loadedPage == null) {
			return;
		}
		ItemListScreen screen = this.screen;
		if (screen == null || !(screen instanceof FormPage)) {
			return;
		}
		FormPage page = (FormPage) screen;
		Vector groupItems = page.items;
		Vector newItems = loadedPage.items;
		int insertIndex;
		synchronized (groupItems) {
			// Waits for any running layout and turns layout off during the splice; it is turned
			// back on after display.
			page.awaitLayout();
			page.enableLayout(false);

			// If this item is no longer in the page, indexOf gives -1, so insertion starts at
			// index 0.
			insertIndex = groupItems.indexOf(this) + 1;
			int i = insertIndex;
			// Stops at the first item this frame did not insert, so host items after the old frame
			// content stay in place.
			while (i < groupItems.size() && pending.contains(groupItems.elementAt(i))) {
				PageItem item = (PageItem) groupItems.elementAt(i);
				page.itemsByName.remove(StringUtil.orEmpty(item.name));
				// Removing at i shifts the next item into i, so the same index is checked again.
				groupItems.removeElementAt(i);
				i--;
				i++;
			}

			// A trailing HorizontalRule on the loaded page is dropped before splicing.
			if (!newItems.isEmpty() && newItems.lastElement() instanceof HorizontalRule) {
				newItems.removeElementAt(newItems.size() - 1);
			}

			// Inserting from the last item backwards at one fixed index keeps the loaded order:
			// for A, B at index k, B goes in first, then A, leaving A, B.
			for (i = newItems.size() - 1; i >= 0; i--) {
				PageItem item = (PageItem) newItems.elementAt(i);
				item.setScreen(page);
				groupItems.insertElementAt(item, insertIndex);
			}
		}

		// The inserted items are remembered for the next reload, and the loaded page is emptied so
		// they belong only to the host page.
		StreamUtil.copyRange(newItems, 0, newItems.size(), pending);
		newItems.removeAllElements();

		page.controller.display(page);
		page.enableLayout(true);

		if (loadedPage.controller != null) {
			loadedPage.controller.currentPage = page;
		}

		if (callback != null) {
			callback.state.position = position;
			callback.state.strings[0] = this.name;
			// This index is taken after the splice.
			callback.state.ints[0] = screen.items.indexOf(this);
			callback.run();
		}
	}
}
