package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// A form item that loads another page and inserts that page's items after itself.
public final class ChatGroup extends FormItem2 implements Attributed, DataSink, Streamable {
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
		StreamUtil.load(in, this);
	}

	public void readProperty(byte key, byte[] data) throws IOException {
		switch (key) {
			case 1:
				name2 = StringUtil.decode(data);
				break;
			case 2:
				description = StringUtil.decode(data);
				break;
			default:
				super.readProperty(key, data);
		}
	}

	public FormItem2 createInstance(String suffix) {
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
		editor.snapshot.reset();
	}

	private void ensureEditor() {
		if (editor != null) {
			return;
		}
		editor = new Controller();
		editor.setSnapshot(editor.snapshot);
		editor.setItem(this);
		editor.visible = false;
		editor.enabled = false;
	}

	public void beginEdit(boolean showList) {
		ItemListScreen screen = this.screen;
		if (screen == null || !(screen instanceof FormPage)) {
			return;
		}
		if (editor == null) {
			ensureEditor();
		} else {
			editor.clear();
		}
		String url = screen.resolveUrl(getUrl());
		if (showList) {
			editor.show(url, null, editor.snapshot, null, true, false);
		} else {
			editor.show(null, url, 0, -1, null, -1, true);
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
			page.setLocked(false);

			insertIndex = groupItems.indexOf(this) + 1;
			int i = insertIndex;
			while (i < groupItems.size() && pending.contains(groupItems.elementAt(i))) {
				FormItem2 item = (FormItem2) groupItems.elementAt(i);
				page.itemsByName.remove(StringUtil.toKey(item.name));
				groupItems.removeElementAt(i);
				i--;
				i++;
			}

			if (newItems.lastElement() instanceof HorizontalRule) {
				newItems.removeElementAt(newItems.size() - 1);
			}

			for (i = newItems.size() - 1; i >= 0; i--) {
				FormItem2 item = (FormItem2) newItems.elementAt(i);
				item.setScreen(page);
				groupItems.insertElementAt(item, insertIndex);
			}
		}

		StreamUtil.moveAll(newItems, pending);
		newItems.removeAllElements();

		page.controller.bind(page);
		page.setLocked(true);

		if (loadedPage.owner != null) {
			loadedPage.owner.page = page;
		}

		if (callback != null) {
			callback.snapshot.count = position;
			callback.snapshot.labels[0] = this.name;
			callback.snapshot.values[0] = screen.items.indexOf(this);
			callback.run();
		}
	}
}
