package unnamed;

/**
 * Takes the contact picked in the phone book (PhoneBookScreen.selectContact).
 */
public abstract interface ContactSink
{
  public abstract void deliver(String email, String name, String mobile, String home, String office);

  public abstract boolean tryDeliver(String email, String name, String mobile, String home, String office);
}
