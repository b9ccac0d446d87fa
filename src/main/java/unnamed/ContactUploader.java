package unnamed;

/**
 * Script API contact.upload: imports the phone book (PhoneBookScreen), then submits the serialized contacts
 * ("mobinary:contacts" + bytes) from the calling page to url, and tells the page script the contact count.
 */
final class ContactUploader implements DataCallback {
    private final FormPage page;
    private final String url;
    private final int respIndex;

    private ContactUploader(FormPage page, String url, int respIndex) {
        this.page = page;
        this.url = url;
        this.respIndex = respIndex;
    }

    /** mode is passed by the script API; its meaning is not known, it is not used. */
    static void upload(FormPage page, String url, int respIndex, int mode) {
        PhoneBookScreen.getInstance().exportCallback = new ContactUploader(page, url, respIndex);
        PhoneBookScreen.getInstance().goForward();
    }

    public final void onData(byte[] contacts) {
        this.page.binaryName = "contacts";
        this.page.binaryData = contacts;
        this.page.submitUrl = this.url;
        this.page.submitMethod = "POST";
        this.page.controller.requestSubmit(this.page);
        ScriptRunner script = this.page.mainScript;
        if (script != null) {
            script = new ScriptRunner(script);
            script.jumpToEnd();
            script.state.position = this.respIndex;
            script.state.strings[0] = String.valueOf(PhoneBookScreen.getInstance().items.size());
            script.run();
        }
    }
}
