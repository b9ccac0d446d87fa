package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.FriendService;
import server.PageService;
import server.PhoneBookService;
import server.StandInServer;

/**
 * Phone book and SMS (jobs L1-L4, the SMS of D3e tell a friend and D10 invite), from the real start: alice logs in
 * to the stand-in server; the phone has the PIM stand-in's two contacts (morange.pim.file) and keeps its sent SMS in
 * the SMS stand-in's folder (morange.sms.dir); SMS come in on the JAD's push port (from the stand-in, or from files
 * put into morange.sms.in). The phone-book pages are the server's (PhoneBookService), reached from Settings, Tell a
 * Friend. One app runs for the whole class, the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneBookJobsTest {
    private static final String PUSH_PORT = "16500";
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static StandInServer server;
    private static File sms, smsIn;

    @BeforeClass
    public static void startAndLogIn() throws Exception {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(LOG, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        File dir = Files.createTempDirectory("phonebook-jobs").toFile();
        File pim = new File(dir, "contacts.txt");
        Files.write(pim.toPath(), "Ann Lee\t+15550101\tann@example.com\nBen Ode\t+15550102\n".getBytes(StandardCharsets.UTF_8));
        sms = new File(dir, "sms");
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("morange.pim.file", pim.getPath());
        System.setProperty("morange.sms.dir", sms.getPath());
        System.setProperty("morange.sms.in", (smsIn = new File(dir, "sms-in")).getPath());
        smsIn.mkdir();

        server = new StandInServer(0, "stubs/server/users.txt").start();
        PageService pages = new PageService(server);
        pages.friends = new FriendService(server);
        new PhoneBookService(server, pages);
        Phone.logIn(server.getPort(), "alice", "alice1"); // the push port is morange.jad's
        Phone.waitFor("Add Friend Find People", 20000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** L1, selectOne: the Contacts list shows the phone's contacts, offers Refresh and Open; Open shows a card. */
    @Test
    public void l1_contactsListShowsThePhoneBookAndPickingOneHandsItToThePage() throws Exception {
        openPhoneBookPage("_:phonebook:Pick");
        contactsShown("Select a contact");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("OK Open Refresh Back", 5000);
        Phone.press(Phone.SOFT_RIGHT);
        menu("Refresh");
        contactsShown("Select a contact");
        assertEquals(2, PhoneBookScreen.getInstance().items.size());

        menu("Open");
        Phone.waitFor("Name: Ann Lee Email: ann@example.com Mobile: +15550101", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Select a contact", 5000);

        menu("OK");
        showsCompact("Pick a contact{\"name\":\"Ann Lee\",\"email\":\"ann@example.com\",\"mobile\":\"+15550101\"");
        Phone.press(Phone.SOFT_LEFT);
    }

    /** L1, upload: a page uploads the phone book; the server gets every contact. */
    @Test
    public void l1_pageUploadsThePhoneBook() throws Exception {
        openPhoneBookPage("_:phonebook:Upload");
        Phone.waitFor("Contacts received: 2", 10000);
        assertEquals(Arrays.asList("Ann Lee +15550101", "Ben Ode +15550102"),
            new ArrayList<Object>((Vector<?>) server.user("alice").state.get(PhoneBookService.UPLOADED)));
    }

    /** L2: contact.addOne writes a contact into the phone book. */
    @Test
    public void l2_contactAddedByAPageLandsInThePhoneBook() throws Exception {
        openPhoneBookPage("_:phonebook:Save?userId=2");
        Phone.waitFor("Writing finished.", 10000);
        Phone.press(Phone.SOFT_LEFT);
        List<String> tels = new ArrayList<String>();
        for (Enumeration<?> e = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items(); e.hasMoreElements();) {
            Contact c = (Contact) e.nextElement();
            tels.add(c.getString(Contact.FORMATTED_NAME, 0) + " " + c.getString(Contact.TEL, c.countValues(Contact.TEL) - 1));
        }
        assertTrue(tels.toString(), tels.contains("Bob 5550002"));
    }

    /** L3: a page sends an SMS to contacts the user picks (Select All, OK), silently. */
    @Test
    public void l3_pageSendsAnSmsToPickedContacts() throws Exception {
        int before = sent().size();
        openPhoneBookPage("_:phonebook:Invite");
        contactsShown("Select contacts");
        menu("Select All");
        menu("OK");
        int n = PhoneBookScreen.getInstance().items.size();
        showsCompact("Invite friends by SMS{\"sent\":" + n + ",\"total\":" + n + "}");
        Phone.press(Phone.SOFT_LEFT);
        List<String> now = sent();
        assertEquals(before + PhoneBookScreen.getInstance().items.size(), now.size());
        assertTrue(now.contains("+15550101\n" + PhoneBookService.INVITE));
        assertTrue(now.contains("+15550102\n" + PhoneBookService.INVITE));
    }

    /** D3e: Add Friend, Tell a Friend: the picked contacts get the no-name template with my name and the product. */
    @Test
    public void d3e_tellAFriendSendsTheTemplateToPickedContacts() throws Exception {
        int before = sent().size();
        home();
        choose("Add Friend");
        Phone.waitFor("Tell a Friend", 10000);
        choose("Tell a Friend");
        contactsShown("Select contacts");
        menu("Select All");
        menu("OK");
        Phone.waitFor("Message sent.", 10000);
        Phone.press(Phone.SOFT_LEFT);
        List<String> now = sent();
        assertEquals(before + PhoneBookScreen.getInstance().items.size(), now.size());
        assertTrue(now.toString(), now.contains("+15550101\nAlice invites you to Morange."));
    }

    /** D10 by way of D3b: a mobile number that is no member gets the invitation SMS. */
    @Test
    public void d10_inviteANumberThatIsNoMember() throws Exception {
        int before = sent().size();
        home();
        choose("Add Friend");
        Phone.waitFor("Add by Mobile Number", 10000);
        choose("Add by Mobile Number");
        Phone.type("+15559999");
        Phone.waitFor("Message sent.", 10000);
        Phone.press(Phone.SOFT_LEFT);
        List<String> now = sent();
        assertEquals(before + 1, now.size());
        assertTrue(now.toString(), now.contains("+15559999\nAlice invites you to Morange."));
    }

    /** L4: the SMS push port listens; an incoming SMS reaches MORANGE.onTextMessage (which logs it). */
    @Test
    public void l4_anIncomingSmsOnThePushPortReachesTheMidlet() throws Exception {
        assertTrue(org.microemu.cldc.sms.Connection.isListening(PUSH_PORT));
        assertTrue(org.microemu.cldc.sms.Connection.deliver(PUSH_PORT, "+15550001", "Hello there"));
        Phone.waitUntil("the message logged by MORANGE.onTextMessage", new Callable<Boolean>() {
            public Boolean call() {
                return LOG.toString().contains("M.OTSR: sms://+15550001 Hello there");
            }
        }, 5000);
    }

    /** L4: a file put into the folder morange.sms.in comes in on the push port as an SMS (and is taken away). */
    @Test
    public void l4b_anSmsFileInTheIncomingFolderReachesTheMidlet() throws Exception {
        File file = new File(smsIn.getParentFile(), "in.txt");
        Files.write(file.toPath(), "+15550002\nHi from a file".getBytes(StandardCharsets.UTF_8));
        assertTrue(file.renameTo(new File(smsIn, "in.txt"))); // whole when it turns up
        Phone.waitUntil("the file taken and logged by MORANGE.onTextMessage", new Callable<Boolean>() {
            public Boolean call() {
                return smsIn.list().length == 0 && LOG.toString().contains("M.OTSR: sms://+15550002 Hi from a file");
            }
        }, 5000);
    }

    /** Waits until the screen shows the text, wherever its lines break (spaces do not count). */
    private static void showsCompact(final String text) throws Exception {
        Phone.waitUntil(text + " shown", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return String.join("", Phone.texts()).replace(" ", "").contains(text.replace(" ", ""));
            }
        }, 10000);
    }

    /** The Contacts list with this title shows the phone's contacts, each with a check box when picking many. */
    private static void contactsShown(final String title) throws Exception {
        Phone.waitFor(title, 10000);
        Phone.waitUntil("the phone's contacts listed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Vector<?> items = PhoneBookScreen.getInstance().items;
                return Phone.shows("Ann Lee") && Phone.shows("Ben Ode")
                    && (title.equals("Select a contact") || ((RowItem) items.lastElement()).checkEnabled);
            }
        }, 10000);
        assertTrue(Phone.screen() instanceof PhoneBookScreen);
    }

    /** Back to the friends screen, the first screen after login. */
    private static void home() throws Exception {
        for (int i = 0; i < 8 && !(Phone.screen() instanceof FriendsScreen); i++) {
            Phone.press(Phone.BACK);
            Thread.sleep(300);
        }
        Phone.waitFor("Add Friend", 5000);
    }

    /** Options, Settings, Tell a Friend, the link to the phone-book pages, then the link to url. */
    private static void openPhoneBookPage(String url) throws Exception {
        home();
        menu("Settings");
        Phone.waitFor("Tell a Friend", 10000);
        choose("_:setting:TellAFriend");
        Phone.waitFor("my phone book", 10000);
        choose("_:phonebook:Main");
        Phone.waitFor("Phone Book", 10000);
        choose(url);
    }

    /** Presses DOWN until the focused row has this title or link URL, then FIRE. */
    private static void choose(String label) throws Exception {
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            PageItem item = ((ItemListScreen) Phone.screen()).getFocusedItem();
            seen.add(item == null ? null : item.getUrl());
            if (item != null && (label.equals(item.getUrl())
                    || item instanceof RowItem && label.equals(((RowItem) item).getTitle()))) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
            Thread.sleep(100);
        }
        throw new AssertionError("no row " + label + " in " + seen + "; shown: " + Phone.texts());
    }

    /** Chooses the menu command with this label of the screen shown (as its menu does). */
    private static void menu(String label) throws Exception {
        Screen screen = Phone.screen();
        Vector<?> commands = screen.getItems();
        for (int i = 0; commands != null && i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                screen.getCommandListener().commandAction(c, Phone.current());
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + commands + "; shown: " + Phone.texts());
    }

    /** The sent messages ("number\ntext"), oldest first. */
    private static List<String> sent() throws Exception {
        List<String> out = new ArrayList<String>();
        for (int n = 1; new File(sms, "sms-" + n + ".txt").exists(); n++) {
            out.add(new String(Files.readAllBytes(new File(sms, "sms-" + n + ".txt").toPath()), StandardCharsets.UTF_8));
        }
        return out;
    }
}
