package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI rules the jobs rest on: a server page read through FormPage / PageItem.readFrom is laid out and
 * gets a focused item; keys on the shown page move the focus and fire the focused item's URL to the handler
 * registered for its scheme. Runs the real MIDlet headless (the UI needs MORANGE.instance, the canvas, fonts).
 */
public class UiRulesTest {
    private static final String LONG_TEXT = "Bob wrote a message that is far too long to fit on one line of this small screen";

    /** What the handler of the test scheme was given. */
    private static final Vector fired = new Vector();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startApp(new Properties());
        Phone.waitUntil("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof LoginScreen;
            }
        }, 10000);
        ItemListScreen.registerFilter("uitest", new UrlSchemeHandler() {
            public boolean accept(String url) {
                fired.addElement(url);
                return true;
            }
        });
    }

    /** One attribute: u8 tag, b8 value. */
    private static void attr(ByteArrayOutputStream out, int tag, byte[] value) throws IOException {
        out.write(tag);
        StreamUtil.writeBytes(out, value);
    }

    private static void attr(ByteArrayOutputStream out, int tag, String value) throws IOException {
        attr(out, tag, StringUtil.toBytes(value));
    }

    /** A text item (tag 1): text, style 3 (own line), and a URL and an alignment when given. */
    private static void text(ByteArrayOutputStream out, String text, String url, int align) throws IOException {
        out.write(1);
        out.write(2 + (url == null ? 0 : 1) + (align == 0 ? 0 : 1));
        attr(out, 2, text);
        attr(out, 81, new byte[] {3});
        if (url != null) {
            attr(out, 86, url);
        }
        if (align != 0) {
            attr(out, 82, new byte[] {(byte) align});
        }
    }

    /** Page bytes as the server sends them: flag byte, the page's attribute record, then the items. */
    private static byte[] page() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(2);
        attr(out, 2, "Inbox");
        attr(out, 4, "http://local.test/inbox");
        text(out, "Messages", null, 0);
        text(out, "Alice", "uitest:open?id=1", 0);
        out.write(99); // an item type this client does not know: its record is skipped
        out.write(1);
        attr(out, 2, "skipped");
        text(out, LONG_TEXT, null, 0);
        text(out, "Bob", "uitest:open?id=2", 2);
        return out.toByteArray();
    }

    private static PageItem item(ItemListScreen page, int i) {
        return (PageItem) page.items.elementAt(i);
    }

    /** Loads the page bytes into a controller's page the way a server answer does, shows it, waits for its layout. */
    private static FormPage showPage() throws Exception {
        final FormPage page = new Controller().currentPage;
        page.loadBytes(page(), true);
        page.goForward();
        Phone.waitUntil("the page laid out", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == page && page.items.size() == 4 && item(page, 3).laidOut && page.selectedIndex >= 0;
            }
        }, 5000);
        return page;
    }

    @Test
    public void pageStreamIsReadLaidOutAndFocused() throws Exception {
        FormPage page = showPage();

        // read: the page's record, then the items in order; the unknown item is skipped
        assertEquals("Inbox", page.getTitle());
        assertEquals("http://local.test/inbox", page.getPageUrl());
        assertEquals("Messages", ((TextBlock) item(page, 0)).text);
        assertEquals("uitest:open?id=1", item(page, 1).getUrl());
        assertEquals(LONG_TEXT, ((TextBlock) item(page, 2)).text);
        assertEquals("uitest:open?id=2", item(page, 3).getUrl());

        // laid out: each item on its own line below the one before; the long text wraps within the width;
        // the right-aligned item ends at the right edge
        int width = ItemListScreen.clientWidth();
        int lineHeight = item(page, 0).getFont().getHeight();
        assertEquals(0, item(page, 0).startY);
        for (int i = 1; i < 4; ++i) {
            assertEquals(item(page, i - 1).startY + item(page, i - 1).getHeight(), item(page, i).startY);
        }
        TextBlock wrapped = (TextBlock) item(page, 2);
        assertTrue(wrapped.getLineCount() >= 2);
        assertEquals(wrapped.getLineCount() * lineHeight, wrapped.getHeight());
        for (int i = 0; i < wrapped.getLineCount(); ++i) {
            assertTrue(((TextLine) wrapped.lines.elementAt(i)).width <= width);
        }
        assertEquals(0, item(page, 1).startX);
        assertEquals(width, item(page, 3).startX + item(page, 3).getWidth());
        assertEquals(item(page, 3).startY + item(page, 3).getHeight(), page.getContentHeight());

        // focus: the first visible item
        assertSame(item(page, 0), page.getFocusedItem());
    }

    @Test
    public void keysMoveFocusAndFireTheFocusedUrlToItsScheme() throws Exception {
        final FormPage page = showPage();
        fired.removeAllElements();

        // keys go in as the canvas hands them to the shown screen (GameScreen.keyPressed -> Screen.handleKey)
        Phone.press(Phone.DOWN);
        Phone.waitUntil("the focus on the next item", new Callable<Boolean>() {
            public Boolean call() {
                return page.getFocusedItem() == item(page, 1);
            }
        }, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the URL fired", new Callable<Boolean>() {
            public Boolean call() {
                return !fired.isEmpty();
            }
        }, 5000);
        assertEquals("[uitest:open?id=1]", fired.toString());
        assertSame(page, Phone.screen());
    }

    /** An item read from its bytes as a server page gives them (type tag, attribute record). */
    private static PageItem read(ItemListScreen page, ByteArrayOutputStream item) {
        return PageItem.readFrom(page, new ByteArrayInputStream(item.toByteArray()));
    }

    /** One entry of a choice list: label, text (u16 lengths), then the icon's bytes after their count. */
    private static void choice(ByteArrayOutputStream out, String label, String text, byte[] icon) throws IOException {
        StreamUtil.writeBlock(out, StringUtil.toBytes(label));
        StreamUtil.writeBlock(out, StringUtil.toBytes(text));
        StreamUtil.writeBytes(out, icon);
    }

    @Test
    public void choiceItemReadsEveryEntryAndGivesTheChosenValue() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(2);
        choice(list, "s", "Small", png.toByteArray());
        choice(list, "l", "Large", new byte[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(7);
        out.write(2);
        attr(out, 4, StreamUtil.intToBytes(1));
        attr(out, 5, list.toByteArray());
        ChoiceItem read = (ChoiceItem) read(new Controller().currentPage, out);
        assertEquals("Large", read.items[1]);
        assertEquals("l", read.getValue());

        assertEquals("b", new ChoiceItem(null, "Size", null, new String[] {"a", "b"}, null, 1).getValue());
    }

    @Test
    public void chatGroupReplacesItsItemsWithThoseOfAPageWithNone() throws Exception {
        FormPage page = new Controller().currentPage;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(107);
        out.write(1);
        attr(out, 1, "Lobby");
        ChatGroup group = (ChatGroup) page.addItem(read(page, out));
        FormPage loaded = new Controller().currentPage;
        loaded.addItem(new TextBlock(loaded, "Alice", 0));
        group.receive(null, loaded, null);
        assertEquals(2, page.items.size());

        group.receive(null, new Controller().currentPage, null);
        assertEquals(1, page.items.size());
    }

    @Test
    public void copiedTextFieldShowsItsValue() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(6);
        out.write(1);
        attr(out, 2, "Ally");
        PageItem copy = read(new Controller().currentPage, out).duplicate("nick2");
        assertEquals("Ally", ((TextBlock) Phone.field(copy, "valueField")).text);
    }

    @Test
    public void imageGridCentresEachImageInItsCell() throws Exception {
        final ItemListScreen screen = new ItemListScreen();
        screen.addItem(new GroupBox(screen, "", -1, true, (byte) 1).setAttributes(2));
        screen.addItem(new ImageItem(screen, javax.microedition.lcdui.Image.createImage(20, 20)));
        final ImageItem large = (ImageItem) screen.addItem(new ImageItem(screen, javax.microedition.lcdui.Image.createImage(100, 60)));
        screen.addItem(new GroupBox(screen, "", -1, true, (byte) 2));
        screen.goForward();
        Phone.waitUntil("the grid laid out", new Callable<Boolean>() {
            public Boolean call() {
                return large.fixedSize && large.laidOut;
            }
        }, 5000);
        assertEquals((100 - large.width) / 2, Phone.field(large, "srcX"));
        assertEquals((60 - large.height) / 2, Phone.field(large, "srcY"));
    }

    /** An item whose isShown throws while armed. */
    private static final class Failing extends PageItem {
        boolean armed;

        Failing(ItemListScreen screen) {
            super(screen, 3);
        }

        public boolean isShown() {
            if (armed) {
                throw new IllegalStateException("item");
            }
            return super.isShown();
        }
    }

    @Test
    public void aThrowInLayoutOrPaintLeavesTheItemsFree() throws Exception {
        final ItemListScreen screen = new ItemListScreen();
        Failing item = (Failing) screen.addItem(new Failing(screen));
        item.armed = true;
        try {
            screen.relayout();
            fail("relayout");
        } catch (IllegalStateException e) {
            // the item's throw
        }
        try {
            screen.paintContent(javax.microedition.lcdui.Image.createImage(10, 10).getGraphics());
            fail("paint");
        } catch (IllegalStateException e) {
            // the item's throw
        }
        item.armed = false;
        Thread adding = new Thread() {
            public void run() {
                screen.addItem(new TextBlock(screen, "after", 0));
            }
        };
        adding.setDaemon(true);
        adding.start();
        adding.join(5000);
        assertEquals(2, screen.items.size());
    }
}
