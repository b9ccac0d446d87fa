package unnamed;

public interface ResultListener {

    boolean accept(String key, String contentType);

    void handle(String key, PairListener listener);
}
