/*
 * Built from a JSON object: each of mobile, name and flags is read only when present, and missing
 * ones stay null or 0. write stores mobile, name and flags in that order. send wraps the invitee
 * in a PhoneContact whose command sends the SMS and then marks the number invited.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A phone contact to invite by SMS (the "friends" of the GetFriends answer), listed in the chat list.
 */
public final class Invitee {
    public String mobile;
    private String name;
    private int flags;

    public Invitee(final JsonObject json) {
        if (json.hasKey("mobile")) {
            this.mobile = JsonObject.stringValue(json.getEntry("mobile"));
        }
        if (json.hasKey("name")) {
            this.name = JsonObject.stringValue(json.getEntry("name"));
        }
        if (json.hasKey("flags")) {
            this.flags = JsonObject.intValue(json.getEntry("flags"));
        }
    }

    public final void write(final OutputStream output) throws IOException {
        StreamUtil.writeBytes(output, StringUtil.toBytes(this.mobile));
        StreamUtil.writeBytes(output, StringUtil.toBytes(this.name));
        StreamUtil.writeInt(output, this.flags);
    }

    /**
     * Falls back to the mobile number when there is no name.
     */
    public final String getDisplayName() {
        return StringUtil.orDefault(this.name, this.mobile);
    }

    /**
     * True when any bit overlaps. With flags 5, hasFlag(4) is true and hasFlag(2) is false.
     */
    public final boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0;
    }

    /**
     * Fills %INVITEE%, %ME% and %PROD% in the friend manager's template. The result is a
     * tab-separated SendSMS command with a follow-up URL. That URL carries the number and the
     * account domain, both URL-encoded. The number inside the SendSMS part itself is not encoded.
     */
    public static String buildSmsUrl(final String to, final String name) {
        final String smsTextTemplate = FriendManager.getInstance().template;
        final String smsText = StringUtil.replace(StringUtil.replace(StringUtil.replace(smsTextTemplate,
                "%INVITEE%", name), "%ME%", FriendSession.getInstance().me.getLabel()),
                "%PROD%", Localizer.appName);
        final String fileUrl = "momatrix:JASONAPI/MarkInvited?invitee=" +
                StringUtil.urlEncode(to) + "&domain=" +
                StringUtil.urlEncode(MORANGE.instance.domain);
        return "SendSMS?to=" + to + "\tsms=" + smsText + "\tnoEdit=1" +
                "\tsilent=0" + "\tloadUrlInBackground=1" + "\turlAfter=" + fileUrl;
    }

    public final void send() {
        final PhoneContact contact;
        (contact = new PhoneContact()).setString((byte) 2, this.name);
        contact.setString((byte) 3, this.mobile);
        contact.setInvitee(this);
        contact.setCommand(buildSmsUrl(this.mobile, this.name));
        ContactDisplay.show(contact);
    }
}
