package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One tab of a page's tab bar (TabBar): its label, the page URL it shows,
 * the three background pieces (left, middle, right) and the controller of the
 * pages shown in the tab. Also the registry of local screens serving a tab URL.
 * Stream (attribute record, see TabBar): 1 label, 2 page URL, 3 left, 4 middle,
 * 5 right background image URL.
 */
public class PageTab implements AttributeHandler {
	private static final Hashtable pages = new Hashtable();

	public String label;
	public String url;
	public String leftUrl, middleUrl, rightUrl;
	/** Background pieces: left, middle (tiled), right; FormPage fills them. */
	public Image[] images = new Image[3];
	/** Controller of the pages shown in this tab. */
	public Controller controller = new Controller();

	/** The local page serving a tab URL (e.g. "moim:ShowAllContacts"). */
	public static void register(String url, FormPage page) {
		pages.put(url, page);
	}

	public static FormPage find(String url) {
		return (url == null) ? null : (FormPage) pages.get(url);
	}

	public void readProperty(byte tag, byte[] data) throws IOException {
		switch (tag) {
		case 1:
			label = StringUtil.fromBytes(data);
			break;
		case 2:
			url = StringUtil.fromBytes(data);
			break;
		case 3:
			leftUrl = StringUtil.fromBytes(data);
			break;
		case 4:
			middleUrl = StringUtil.fromBytes(data);
			break;
		case 5:
			rightUrl = StringUtil.fromBytes(data);
			break;
		}
	}
}
