package unnamed;

public interface ElementHandler {
    void handle(ObjectCodec object);
}
