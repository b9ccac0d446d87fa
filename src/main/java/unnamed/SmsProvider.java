package unnamed;

public interface SmsProvider {

    boolean send(String destination, String text);

    void listen(String port, IncomingSmsListener listener);
}
