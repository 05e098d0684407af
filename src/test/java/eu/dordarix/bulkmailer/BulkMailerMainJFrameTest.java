/*
 * Drives the BulkMailer window in this JVM through its own buttons. Watcher threads from
 * TestSupport answer the file choosers and dialogs, and the results are checked on the shared SMTP
 * server and in the lastresult.txt log. setUp starts or empties the server and writes the settings
 * into the working directory before each start, because main reads them from there. tearDown
 * disposes every window and puts back the output streams saved when the test object was made. One
 * test starts the program in a child JVM instead, to cover the two-argument mode.
 */
package eu.dordarix.bulkmailer;

import static eu.dordarix.bulkmailer.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BulkMailer window, started through main in the test working directory and driven by its
 * buttons.
 */
public class BulkMailerMainJFrameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * DIR is the JVM working directory, not the temporary folder, because main in this JVM reads
	 * its settings and data relative to it. Files written here stay after the test.
	 */
	static final File DIR = new File(System.getProperty("user.dir"));
	/**
	 * Two book rows. The quoted display name holds a comma, and the first address has capitals,
	 * which the list is expected to show lowercased.
	 */
	static final String BOOK = "Jan,Jansen,Jan J,,Jan@Example.org,\n,,\"Piet, P\",,piet@example.org,\n";
	// outside Windows the images of the fixed mail folder lie below the working directory
	static final File MAIL_DIR = new File(DIR, "C:/source/eclipse/java/eventmailer/data/mail");
	/**
	 * Outside Windows the backslashes are ordinary name characters. Each DATA path is then one
	 * oddly named file directly under DIR, and it still matches because writes and reads use the
	 * same string.
	 */
	static final String DATA = "C:\\source\\eclipse\\java\\eventmailer\\data\\";

	PrintStream stdout = System.out;
	PrintStream stderr = System.err;

	@Before
	public void setUp() throws Exception {
		smtp();
		writeConfig(DIR);
	}

	@After
	public void tearDown() {
		disposeWindows();
		System.setOut(stdout);
		System.setErr(stderr);
	}

	/**
	 * window returns null when no showing frame has that title.
	 */
	private Window start() {
		BulkMailerMainJFrame.main(new String[0]);
		return window("BulkMailer");
	}

	/**
	 * The approve watcher must start before the click, because the chooser opens modally inside
	 * doClick and blocks this thread until the watcher approves it.
	 */
	private Window startWith(String csv) throws Exception {
		Window frame = start();
		approve(null, write(new File(DIR, "book.csv"), csv));
		button(titled(frame, "Recipients"), "Import").doClick();
		return frame;
	}

	/**
	 * The recipient list is the first JList of the frame in tree order. Its items are read through
	 * the model.
	 */
	private static List shown(Window frame) {
		ListModel model = ((JList) all(frame, JList.class).get(0)).getModel();
		List items = new ArrayList();
		for (int i = 0; i < model.getSize(); i++) {
			items.add(model.getElementAt(i));
		}
		return items;
	}

	/**
	 * Tab 0 holds the plain text body and tab 1 the HTML body. The first text area inside that tab
	 * is returned.
	 */
	private static JTextArea area(Window frame, int tab) {
		return (JTextArea) all(((JTabbedPane) all(frame, JTabbedPane.class).get(0)).getComponentAt(tab), JTextArea.class).get(0);
	}

	/**
	 * lastresult.txt in the working directory is the log the frame writes after sending.
	 */
	private static String lastResult() throws Exception {
		return read(new File(DIR, "lastresult.txt"));
	}

	@Test
	public void startShowsTheTestAddressOfTheSettings() {
		Window frame = start();
		assertNotNull(frame);
		// The field in the Test panel is expected to show test.address from the settings written
		// in setUp.
		assertEquals("tester@example.org", ((JTextField) all(titled(frame, "Test"), JTextField.class).get(0)).getText());
	}

	@Test
	public void startWithoutSettingsShowsWhy() throws Exception {
		// Without the settings file main is expected to fail and show the exception in an option
		// pane. The watcher records that message and closes the pane, and join waits for it before
		// the assertion.
		new File(DIR, "BulkMailer_config.properties").delete();
		final String[] message = new String[1];
		Thread dialog = whenShown(JOptionPane.class, o -> {
			message[0] = String.valueOf(((JOptionPane) o).getMessage());
			((JOptionPane) o).setValue(JOptionPane.OK_OPTION);
		});
		start();
		dialog.join();
		assertTrue(message[0], message[0].startsWith("java.io.FileNotFoundException") && message[0].contains("BulkMailer_config.properties"));
	}

	@Test
	public void importShowsEachAddressWithItsName() throws Exception {
		// Names come from the third column of the book, and the address is shown lowercased.
		assertEquals(Arrays.asList("jan@example.org (Jan J)", "piet@example.org (Piet, P)"), shown(startWith(BOOK)));
	}

	@Test
	public void removeDropsTheSelectedRecipients() throws Exception {
		Window frame = startWith(BOOK + ",,Kees,,kees@example.org,\n");
		((JList) all(frame, JList.class).get(0)).setSelectedIndices(new int[] {0, 2});
		button(frame, "Remove").doClick();
		assertEquals(Arrays.asList("piet@example.org (Piet, P)"), shown(frame));
	}

	@Test
	public void importFillsTheTextAndHtmlTabs() throws Exception {
		Window frame = start();
		JTabbedPane tabs = (JTabbedPane) all(frame, JTabbedPane.class).get(0);
		approve(null, write(new File(DIR, "body.txt"), "Hallo\nallemaal"));
		button(tabs.getComponentAt(0), "Import").doClick();
		approve(null, write(new File(DIR, "body.html"), "<p>Hallo</p>"));
		button(tabs.getComponentAt(1), "Import").doClick();
		// Each imported line is expected to end with a newline, so the file without a final
		// newline gains one.
		assertEquals("Hallo\nallemaal\n", area(frame, 0).getText());
		assertEquals("<p>Hallo</p>\n", area(frame, 1).getText());
	}

	@Test
	public void testMailIsTextOrHtmlWithLocalImagesInline() throws Exception {
		Window frame = start();
		((JTextField) all(titled(frame, "Subject"), JTextField.class).get(0)).setText("Nieuws");
		area(frame, 0).setText("Gewone tekst");
		button(frame, "Send test e-mail").doClick();
		// With the HTML area still empty, the mail is expected to be a single text/plain part, not
		// multipart.
		String mail = (String) received(1).get(0);
		assertTrue(mail, mail.contains("To: \"tester@example.org\" <tester@example.org>") && mail.contains("Subject: Nieuws")
				&& mail.contains("Content-Type: text/plain") && !mail.contains("multipart"));

		// smtp() empties the mailboxes, so received(1) sees only the next mail.
		smtp();
		write(new File(MAIL_DIR, "bg.gif"), "GIF89a");
		write(new File(MAIL_DIR, "pics/A.gif"), "GIF89a");
		// Local relative sources, including the body background, are expected to become cid
		// references with attachments. http and HTTPS links are expected to stay as written, and
		// the text part is still included.
		area(frame, 1).setText("<body background=\"bg.gif\"><img src=\"pics/A.gif\"><img src=\"http://www.venue.example/b.gif\"><img src=\"HTTPS://www.venue.example/c.gif\"></body>");
		button(frame, "Send test email").doClick();
		mail = (String) received(1).get(0);
		assertTrue(mail, mail.contains("<body background=\"cid:") && mail.contains("<img src=\"cid:") && mail.contains("<img src=\"http://www.venue.example/b.gif\">")
				&& mail.contains("<img src=\"HTTPS://www.venue.example/c.gif\">") && mail.contains("name=bg.gif") && mail.contains("name=A.gif") && mail.contains("Gewone tekst"));

		// a background in a later style is no body background
		smtp();
		// Only the background attribute of body is rewritten, so the inline style here must reach
		// the mail unchanged.
		area(frame, 1).setText("<body><p style=\"color: red; background: yellow\">Hallo</p></body>");
		button(frame, "Send test email").doClick();
		assertTrue(received(1).get(0).toString().contains("background: yellow"));
	}

	@Test
	public void imgWithoutSrcSendsNothing() throws Exception {
		Window frame = start();
		area(frame, 1).setText("<p><img alt=\"logo\"></p>");
		button(frame, "Send test e-mail").doClick();
		// The send is expected to stop before any mail leaves and to log the missing src.
		assertEquals(0, smtp().getReceivedMessages().length);
		assertTrue(lastResult(), lastResult().contains("src attribute not found"));
	}

	@Test
	public void sendMailsEachRecipientAndLogsTheResults() throws Exception {
		// The extra row has the invalid address "fout adres". The log should hold one line per
		// recipient, with an exception for the bad one, and should still end with Finished.
		Window frame = startWith(BOOK + ",,Fout,,fout adres,\n");
		button(titled(frame, "Send"), "Send").doClick();
		List mails = received(2);
		assertTrue(mails.get(0).toString().contains("To: Jan J <jan@example.org>"));
		assertTrue(mails.get(1).toString().contains("To: \"Piet, P\" <piet@example.org>"));
		String log = lastResult();
		assertTrue(log, log.contains("Jan J <jan@example.org> ... OK\n") && log.contains("Piet, P <piet@example.org> ... OK\n")
				&& log.contains("Fout <fout adres> ... org.apache.commons.mail.EmailException") && log.endsWith("Finished\n"));
	}

	@Test
	public void managerOpensTheAddressBookManager() {
		button(start(), "Manager").doClick();
		assertNotNull(window("AddressBookManager"));
	}

	@Test
	public void sideButtonsWorkOnTheFixedDataFolder() throws Exception {
		write(new File(DIR, DATA + "adressen\\adressen.csv"), BOOK);
		write(new File(DIR, DATA + "mail\\index-pre.html"), "<ul>");
		write(new File(DIR, DATA + "mail\\index-item.html"), "<li>-DATE- -EVENT- -OPENING- -AFTERPARTY--PHPPAGE- -RESERVATION-</li>");
		write(new File(DIR, DATA + "mail\\index-post.html"), "</ul>");
		write(new File(DIR, DATA + "mail\\merge.txt"), "NEWEVENT\ndate:1 mei\nevent:Feest\nafterparty:nee\nopening:22u\n"
				+ "reservation: Yes\nphppage:agenda\nNEWEVENT\ndate:2 mei\nevent:Zonder opening\n");
		Window frame = start();
		button(frame, "Laad adressen").doClick();
		assertEquals(Arrays.asList("jan@example.org (Jan J)", "piet@example.org (Piet, P)"), shown(frame));
		button(frame, "Merge to index.html").doClick();
		String index = read(new File(DIR, DATA + "mail\\index.html"));
		// Unlike the MergeToHtml expectation, phppage "agenda" here becomes "?page=agenda.php",
		// joined straight onto "nee". Reservation " Yes" becomes a mailto link in the venue color.
		// The block without an opening line again gives nothing.
		assertEquals("<ul>\n<li>1 mei Feest 22u nee?page=agenda.php <a href=mailto:info@venue.example>"
				+ "<font color=e3ad00>info@venue.example</font></a></li>\n</ul>\n", index);
		button(frame, "Laad index.html").doClick();
		// Laad index.html is expected to load the merged file into the HTML tab unchanged.
		assertEquals(index, area(frame, 1).getText());
	}

	@Test
	public void twoArgumentsMailTheHtmlFileAndEnd() throws Exception {
		// The child JVM gets the temporary folder as its working directory, with its own settings
		// file. The SMTP server started in setUp in this JVM still receives its mail.
		File dir = tmp.getRoot();
		writeConfig(dir);
		write(new File(dir, "pics/A.gif"), "GIF89a");
		write(new File(dir, "news.html"), "<html><body><p style=\"color: red; background: yellow\">Hallo</p><img src=\"pics/A.gif\">"
				+ "<img src=\"https://www.venue.example/c.gif\"></body></html>");
		// The child must exit by itself, because runMain fails the test if it still runs after 30
		// seconds.
		String log = runMain(dir, BulkMailerMainJFrame.class.getName(), "news.html", "bob@example.org");
		String mail = (String) received(1).get(0);
		assertTrue(mail, mail.contains("To: \"bob@example.org\" <bob@example.org>") && mail.contains("<img src=\"cid:") && mail.contains("name=A.gif")
				&& mail.contains("<img src=\"https://www.venue.example/c.gif\">"));
		assertTrue(log, log.contains("bob@example.org <bob@example.org> ... OK"));
	}
}
