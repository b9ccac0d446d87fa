/*
 * Builds menu commands whose shown label can come from a button caption, a custom text or a
 * translated key, and that can hold sub-commands kept in priority order. getLabel adds "..." to
 * labels of commands that have sub-commands. Commands can also be read from a stream: a one-byte
 * count comes first, then each entry, with nested entries read the same way.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class MenuCommand extends Command implements AttributeHandler {
  /**
   * Shared Cancel entry of kind 4 with priority 10000 and no payload.
   */
  public static final MenuCommand CANCEL = new MenuCommand(4, "Cancel", Command.SCREEN, 10000, null);
  public String label;
  private String customLabel;
  public Object payload;
  public int kind;
  public Vector subCommands;
  public Image icon;
  public int priority;
  private String cachedLabel;
  public ItemListScreen owner;

  public MenuCommand(String label, int type, int priority) {
    // The superclass gets the translated text, but the untranslated key is kept in label so
    // resolveLabel can translate it again on each call.
    super(Localizer.translate(label), type, priority);
    this.payload = null;
    this.kind = 0;
    this.priority = priority;
    this.label = label;
    kind = 0;
  }

  public MenuCommand(int kind, String label, int type, int priority, Object payload) {
    super(Localizer.translate(label), type, priority);
    this.payload = null;
    this.kind = 0;
    this.priority = priority;
    this.label = label;
    this.kind = kind;
    this.payload = payload;
  }

  public final int getPriority() {
    return priority;
  }

  private synchronized void addSubCommand(Command cmd) {
    if (subCommands == null) {
      subCommands = new Vector();
    }
    // Sub-commands are inserted by priority, not appended.
    Screen.insertCommandByPriority(subCommands, cmd);
  }

  private synchronized boolean hasSubCommands() {
    if (subCommands != null && !subCommands.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }

  public final String toString() {
    String s;
    // A check mark is added only when MORANGE.phone is set and the icon is the same image object
    // as Icons CHECKED.
    if (MORANGE.phone != null && this.getIcon() == Icons.get(Icons.CHECKED)) { // Checked
      s = getLabel() + " " + "\u2713";
    } else {
      s = getLabel();
    }
    return s;
  }

  public final String getLongLabel() {
    return getLabel();
  }

  public final String getLabel() {
    String s = resolveLabel();
    // The cached text is rebuilt only when the resolved label changes. The "..." suffix is decided
    // at that moment.
    if (cachedLabel == null || !cachedLabel.equals(s)) {
      cachedLabel = s;
      if (hasSubCommands()) {
        cachedLabel += "...";
      }
    }
    return cachedLabel;
  }

  private String resolveLabel() {
    // A kind 0 command holding a CommandButton always shows the button's caption, ahead of any
    // custom label.
    if (kind == 0 && (payload instanceof CommandButton)) {
      return ( (CommandButton) payload).getCaption();
    }
    if (customLabel != null) {
      return customLabel;
    }
    return Localizer.translate(label);
  }

  public final MenuCommand withCustomLabel(String label) {
    this.customLabel = label;
    return this;
  }

  public final Image getIcon() {
    if (this.icon != null) {
      return this.icon;
    }
    return null;
  }

  public static boolean isSeparatorText(String label) {
    return "-".equals(label);
  }

  public static boolean isSeparator(Command cmd) {
    boolean sep = false;
    if (cmd != null) {
      if ("-".equals(cmd.getLabel())) {
        sep = true;
      }
    }
    return sep;
  }

  public static boolean hasChildren(Command cmd) {
    // True for any non-null sub-command vector, even an empty one, unlike hasSubCommands.
    if (cmd instanceof MenuCommand && ( (MenuCommand) cmd).subCommands != null) {
      return true;
    } else {
      return false;
    }
  }

  public static void readChildren(ItemListScreen screen, InputStream in, Vector target, int basePriority) throws IOException {
    int i;
    if (target == null) {
      return;
    }
    // The count is a single byte, so at most 255 entries are read; at end of stream read returns
    // -1 and nothing is added. Entry i gets priority basePriority + i.
    int cnt = in.read();
    for (i = 0; i < cnt; i++) {
      target.addElement(new MenuCommand(screen, i + basePriority, in));
    }
  }

  public static void readChildItems(ItemListScreen screen, InputStream in, Vector target, int basePriority) throws IOException {
    int i;
    if (target == null) {
      return;
    }
    int cnt = in.read();
    for (i = 0; i < cnt; i++) {
      target.addElement(readItem(screen, in, i + basePriority));
    }
  }

  private static MenuCommand readItem(ItemListScreen screen, InputStream in, int priority) throws IOException {
    String label = StringUtil.fromBytes(StreamUtil.readBytes(in));
    String url = StringUtil.fromBytes(StreamUtil.readBlock(in));
    // The entry's payload is an empty TextBlock that carries the URL read from the stream, and its
    // kind is 0.
    PageItem item = new TextBlock(screen, "").setUrl(url);
    MenuCommand cmd = new MenuCommand(0, label, Command.SCREEN, priority, item);
    int i = 0;
    int cnt = in.read();
    if (cnt > 0) {
      for (i = 0; i < cnt; i++) {
        // Nested items are read recursively, each with priority 0, so their order comes from
        // insertion.
        cmd.addSubCommand(readItem(screen, in, 0));
      }
    }
    return cmd;
  }

  private MenuCommand(ItemListScreen owner, int priority, InputStream in) throws IOException {
    super("", Command.SCREEN, priority);
    this.payload = null;
    this.kind = 0;
    this.priority = priority;
    this.owner = owner;
    // Starts with an empty label; properties from the stream arrive through readProperty.
    StreamUtil.readInto(in, this);
  }

  public final void readProperty(byte type, byte[] data) throws IOException {
    switch (type) {
    case 1:
      // Property 1 makes a PageItem the payload, uses its value as the custom label and registers
      // it with its screen.
      PageItem item = PageItem.readFrom(owner, new ByteArrayInputStream(data));
      this.payload = item;
      withCustomLabel(item.getValue());
      item.registerInScreen();
      break;
    case 2:
      Vector sub;
      sub = new Vector();
      // Property 2 holds nested commands whose priorities start at this command's own priority.
      readChildren(owner, new ByteArrayInputStream(data), sub, priority);
      for (int i = 0; i < sub.size(); i++) {
        addSubCommand( (Command) sub.elementAt(i));
      }
      break;
    }
  }

}
