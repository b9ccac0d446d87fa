package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// A form item that loads another page and inserts that page's items after itself.
public final class ChatGroup extends PageItem implements AttributeHandler, DataSink, Streamable {
	public String name2;
	public String description;
	private Vector pending = new Vector();
	private ScriptRunner callback;
	private int position;
	public Controller editor;

	private ChatGroup(ItemListScreen screen) {
		super(screen, 0);
	}

	public ChatGroup(ItemListScreen screen, InputStream in) throws IOException {
		this(screen);
		StreamUtil.readInto(in, this);
	}

	public void readProperty(byte key, byte[] data) throws IOException {
		switch (key) {
			case 1:
				name2 = StringUtil.fromBytes(data);
				break;
			case 2:
				description = StringUtil.fromBytes(data);
				break;
			default:
				super.readProperty(key, data);
		}
	}

	public PageItem createInstance(String suffix) {
		ChatGroup copy = new ChatGroup(screen);
		copy.name2 = name2;
		copy.description = description;
		return copy;
	}

	public boolean hasUrl() {
		return false;
	}

	public void setCallback(ScriptRunner scriptRunner, int position) {
		this.callback = scriptRunner;
		this.position = position;
	}

	public void commitEdit() {
		editor.currentPage.reset();
	}

	private void ensureEditor() {
		if (editor != null) {
			return;
		}
		editor = new Controller();
		editor.attach(editor.currentPage);
		editor.setSink(this);
		editor.background = true;
		editor.keepHistory = false;
	}

	public void beginEdit(boolean showList) {
		ItemListScreen screen = this.screen;
		if (screen == null || !(screen instanceof FormPage)) {
			return;
		}
		if (editor == null) {
			ensureEditor();
		} else {
			editor.reset();
		}
		String url = screen.resolveUrl(getUrl());
		if (showList) {
			editor.load(url, null, editor.currentPage, null, true, false);
		} else {
			editor.open(null, url, 0, null);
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
			page.awaitLayout();
			page.enableLayout(false);

			insertIndex = groupItems.indexOf(this) + 1;
			int i = insertIndex;
			while (i < groupItems.size() && pending.contains(groupItems.elementAt(i))) {
				PageItem item = (PageItem) groupItems.elementAt(i);
				page.itemsByName.remove(StringUtil.orEmpty(item.name));
				groupItems.removeElementAt(i);
				i--;
				i++;
			}

			if (!newItems.isEmpty() && newItems.lastElement() instanceof HorizontalRule) {
				newItems.removeElementAt(newItems.size() - 1);
			}

			for (i = newItems.size() - 1; i >= 0; i--) {
				PageItem item = (PageItem) newItems.elementAt(i);
				item.setScreen(page);
				groupItems.insertElementAt(item, insertIndex);
			}
		}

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
			callback.state.ints[0] = screen.items.indexOf(this);
			callback.run();
		}
	}
}
