/*
 * Callback that is handed one piece of text.
 */
package unnamed;

public interface TextReceiver {
  public void receiveText(String text);
}
