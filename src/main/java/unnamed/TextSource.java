package unnamed;

public interface TextSource {
    boolean isReady2();

    String getText();
}
