package unnamed;

import Main.MORANGE;

/**
 * Answer of the getReqs web request (FriendManager.fetchRequests): JSON header with the pending friend-request
 * count (shown on the SystemContact row), the list hash and the key it is stored under.
 */
final class FriendRequestsAnswer implements TextReceiver {
    private final FriendManager manager;

    FriendRequestsAnswer(FriendManager manager) {
        this.manager = manager;
    }

    public final void receiveText(String text) {
        JsonObject json;
        try {
            json = new JsonObject(text);
        } catch (Exception e) {
            MORANGE.log("KC6: " + e);
            return;
        }
        FriendManager.applyHeaderTo(this.manager, json);
        FriendManager.savePrefs(this.manager, json);
    }
}
