package unnamed;

public interface IncomingSmsListener
{
    void onTextMessage(final String from, final String text);
}
