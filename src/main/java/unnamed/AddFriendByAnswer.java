package unnamed;

import Main.MORANGE;

/**
 * Answer of the addfriendby web request (FriendManager.addFriendBy): JSON {"result": n, "message": text}.
 * Result 0 = request sent; 1 = the number is not a member: invite it by SMS; the message, if any, is shown.
 */
final class AddFriendByAnswer implements TextReceiver {
    private final FriendManager manager;
    private final String username;
    private final String name;

    AddFriendByAnswer(FriendManager manager, String username, String name) {
        this.manager = manager;
        this.username = username;
        this.name = name;
    }

    public final void receiveText(String text) {
        Screen screen = Screen.manager.currentScreen;
        if (screen != null) {
            screen.dismissModalBox();
        }
        int result = -1;
        String message = null;
        try {
            JsonObject json = new JsonObject(text);
            if (json.hasKey("result")) {
                result = JsonObject.intValue(json.getEntry("result"));
            }
            if (json.hasKey("message")) {
                message = JsonObject.stringValue(json.getEntry("message"));
            }
        } catch (Exception e) {
            MORANGE.log("KC5: " + e);
        }
        if (result == 1) {
            AddFriendScreen.sendSms(this.username, this.name);
        } else if (screen != null) {
            screen.showMessageBox(StringUtil.isEmpty(message) ? Localizer.translate(result == 0
                    ? "Request has been sent to" : "Network error.") + (result == 0 ? " " + this.username : "")
                    : message, 1);
        }
    }
}
