/*
 * Checks at run time whether the wireless messaging classes exist and, if so, creates the
 * SmsTransport provider by reflection. supportState caches the first answer: -1 unchecked, 1
 * supported, 0 not.
 */
package unnamed;

public final class SmsSupport
{
  private static SmsProvider provider;
  private static int supportState = -1;

  public static boolean isSupported()
  {
    if (supportState == -1) {
      supportState = getProvider() != null ? 1 : 0;
    }

    if (supportState == 1) {
      return true;
    }
    return false;
  }

  public static synchronized SmsProvider getProvider() {
    if (provider == null)
      try {
        Class.forName("javax.wireless.messaging.MessageConnection");
        Class.forName("javax.wireless.messaging.TextMessage");
        provider = (SmsProvider)Class.forName("unnamed.SmsTransport").newInstance();
      }
      catch (Throwable localThrowable)
      {
        provider = null;
      }
    return provider;
  }
}
