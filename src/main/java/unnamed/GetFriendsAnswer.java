package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

/**
 * Answer of the GetFriends web request (FriendManager.fetchFriends): JSON with the SMS templates,
 * the phone contacts to invite ("friends") and the list hash. A failed answer is retried a few times.
 */
final class GetFriendsAnswer implements TextReceiver {
    private static final int RETRIES = 3;
    private static final long RETRY_DELAY = 60000L;
    private static final long REFRESH_PERIOD = 3600000L;

    private final FriendManager manager;

    GetFriendsAnswer(FriendManager manager) {
        this.manager = manager;
    }

    public final void receiveText(String text) {
        JsonObject json;
        try {
            json = new JsonObject(text);
        } catch (Exception e) {
            MORANGE.log("KC3: " + e);
            retry();
            return;
        }
        this.manager.lastResponse = json;
        FriendManager.applyConfigTo(this.manager, json);
        ChatListScreen.getInstance().setInvites(FriendManager.parseFriendList(this.manager, json));
        FriendManager.savePrefs(this.manager, json);
        FriendManager.setRetryCount(this.manager, 0);
        cancel(FriendManager.getRetryTask(this.manager));
        FriendManager.setRetryTask(this.manager, null);
        cancel(FriendManager.getRefreshTask(this.manager));
        MORANGE.instance.timer.schedule(FriendManager.setRefreshTask(this.manager, fetchTask()), REFRESH_PERIOD);
    }

    private void retry() {
        if (FriendManager.getRetryCount(this.manager) == 0) {
            FriendManager.setRetryCount(this.manager, RETRIES);
        }
        if (FriendManager.decrementRetryCount(this.manager) > 0) {
            cancel(FriendManager.getRetryTask(this.manager));
            MORANGE.instance.timer.schedule(FriendManager.setRetryTask(this.manager, fetchTask()), RETRY_DELAY);
        } else {
            FriendManager.setRetryCount(this.manager, 0);
        }
    }

    private TimerTask fetchTask() {
        return new TimerTask() {
            public final void run() {
                GetFriendsAnswer.this.manager.fetchFriends();
            }
        };
    }

    private static void cancel(TimerTask task) {
        if (task != null) {
            task.cancel();
        }
    }
}
