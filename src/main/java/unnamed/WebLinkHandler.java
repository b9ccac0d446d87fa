/*
 * Claims http, https, moapp and moweb links for the item list screens and opens them in Controller
 * pages. Each moapp link gets its own controller, tracked in two hashtables that mirror each other
 * so either side can find the other. The class also maps WebServiceClient.imageQuality to a label
 * and stores changes to it.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Handles http:, https:, moapp: and moweb: links.
 */
public final class WebLinkHandler implements UrlSchemeHandler {
	
public static WebLinkHandler instance;
private Hashtable controllersByLink = new Hashtable();
private Hashtable linksByController = new Hashtable();
	
private WebLinkHandler() {
	instance = this;
	ItemListScreen.registerFilter("http", this);
	ItemListScreen.registerFilter("https", this);
	ItemListScreen.registerFilter("moapp", this);
	ItemListScreen.registerFilter("moweb", this);
}
	
public static synchronized WebLinkHandler getInstance() {
	if (instance == null) new WebLinkHandler();
	return instance;
}
	
/**
 * Destroys {@code existing} if it is a Controller and opens {@code url} in a new one.
 */
public static Object openPage(Object existing, String url, boolean onTop) {
	if (existing instanceof Controller) {
		Controller.destroy((Controller) existing); // destroy old one
	}
	// A new controller is created even when existing is null or not a Controller.
	existing = Controller.create(onTop); // new one on top
	((Controller)existing).open(null, url, 0, null);
	return existing;
}
	
public static void closePage(Object handle) {
	if (handle == null) return;
	Controller.destroy((Controller) handle);
}
	
public final void removePage(Controller c) {
	if (c == null) return;
	// Both maps are cleared, first by controller and then by the link it was stored under, so they
	// stay in step.
	Object link = linksByController.remove(c);
	if (link != null) controllersByLink.remove(link);
}
	
public final boolean accept(String link) {
	if (StringUtil.startsWith(link, "http:") || StringUtil.startsWith(link, "https:")) {
		WebServiceClient.getInstance();
		Controller.openUrl(link, true);
		return true;
	} else if (StringUtil.startsWith(link, "moapp:")) {
		// Opening the same moapp link again closes its previous controller, so this handler keeps
		// at most one page per link.
		Controller controller = (Controller)controllersByLink.remove(link);
		if (controller != null) controller.close(false); // close the previous one
		controller = Controller.create(true); // new one on top
		controllersByLink.put(link, controller);
		linksByController.put(controller, link);
		// The page URL is the link minus its prefix, so "moapp:abc" loads "abc".
		String content = link.substring("moapp:".length());
		controller.currentPage.setPageUrl(content);
		controller.start();
		return true;
	} else if (StringUtil.startsWith(link, "moweb:")) {
		return true;
	}
	return false;
}
	
	
public final static String[] qualityLabels = {
	"+----", "+++--", "+++++",
};
public static String getQualityLabel() {
	// imageQuality must be 0, 1 or 2 to index the three labels.
	return qualityLabels[WebServiceClient.imageQuality];
}
public static ChoiceItem createQualityItem() {
	return new ChoiceItem(null, Localizer.translate("Image Quality"),
			null, qualityLabels, null, WebServiceClient.imageQuality);
}
public static void setImageQuality(ChoiceItem changedItem) {
	WebServiceClient.imageQuality = changedItem.selectedIndex;
	// The new index is stored as decimal text under WEB_IMAGE_QUALITY_IDX after the in-memory
	// value changes.
	ConfigStore.put("WEB_IMAGE_QUALITY_IDX",
			String.valueOf(WebServiceClient.imageQuality));
}
}
