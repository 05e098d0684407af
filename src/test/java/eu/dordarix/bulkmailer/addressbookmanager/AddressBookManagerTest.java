/*
 * Drives an AddressBookManager window through its buttons. Files are picked with Browse, which an
 * approve watcher answers, or typed into the first text field and read with Load; either way they
 * fill the File list. Merge and Exclude then apply that list to the Recipients list, which Save as
 * writes out as an address book. shown and counter find a panel by its titled border and read its
 * list and count label. Each test gets a fresh manager, and close disposes all windows.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

import static eu.dordarix.bulkmailer.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The address book manager window, driven by its buttons.
 */
public class AddressBookManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	AddressBookManager manager;

	@Before
	public void open() {
		manager = new AddressBookManager();
	}

	@After
	public void close() {
		disposeWindows();
	}

	private List shown(String panel) {
		ListModel model = ((JList) all(titled(manager, panel), JList.class).get(0)).getModel();
		List items = new ArrayList();
		for (int i = 0; i < model.getSize(); i++) {
			items.add(model.getElementAt(i).toString());
		}
		return items;
	}

	/**
	 * Labels that are list cell renderers are skipped, because a renderer can sit inside the
	 * list's component tree. The first other label is the count, and null is returned when there
	 * is none.
	 */
	private String counter(String panel) {
		for (Object label : all(titled(manager, panel), JLabel.class)) {
			if (!(label instanceof javax.swing.ListCellRenderer)) {
				return ((JLabel) label).getText();
			}
		}
		return null;
	}

	/**
	 * The watcher is started before the click because the chooser is modal.
	 */
	private void browse(String fileType, File... files) {
		approve(fileType, files);
		button(manager, "Browse ...").doClick();
	}

	/**
	 * Several paths in the field are separated by " || ", as Browse writes them.
	 */
	private void load(String path) {
		((JTextField) all(manager, JTextField.class).get(0)).setText(path);
		button(manager, "Load").doClick();
	}

	@Test
	public void browseReadsEachFileByItsKindWithoutDuplicates() throws Exception {
		File book = write(tmp.newFile("book.csv"), "Jan,Jansen,Jan J,,jan@example.org,Werk\n,,,,piet@example.org,\n");
		File inbox = write(tmp.newFile("Inbox"), "From: Kees <kees@example.net>\nMessage-ID: <abc@host.example>\nCc: jan@example.org\n");
		write(tmp.newFile("Inbox.msf"), "");
		File other = write(tmp.newFile("notes.bin"), "\0\0mail piet@example.org of anna@example.com\0");
		// Only the middle file has a .msf sibling, yet all three are read. Each is read by its own
		// kind: CSV book, mailbox, or raw text with NUL bytes.
		browse("Mailbox files", book, inbox, other);
		assertEquals(book + " || " + inbox + " || " + other, ((JTextField) all(manager, JTextField.class).get(0)).getText());
		// jan and piet each come from two files but are listed once, with jan taking the book's
		// name. The Message-ID address is not taken, which leaves four recipients.
		assertEquals(Arrays.asList("piet@example.org", "anna@example.com", "kees@example.net", "jan@example.org (Jan J)"), shown("File"));
		assertEquals("4 recipients", counter("File"));
	}

	@Test
	public void otherFileTypeReadsAMozillaMailbox() throws Exception {
		// A file without a .msf sibling is still read as a mailbox under this filter. The To
		// address is lowercased and the Return-Path address is left out.
		browse("Other (*.*)", write(tmp.newFile("Sent"), "To: Kees <Kees@Example.NET>\nReturn-Path: <list@lists.example>\n"));
		assertEquals(Arrays.asList("kees@example.net"), shown("File"));
	}

	@Test
	public void loadReadsTypedPathsAndNothingWhenEmpty() throws Exception {
		File a = write(tmp.newFile("a.txt"), "jan@example.org");
		File b = write(tmp.newFile("b.csv"), ",,Piet,,piet@example.org\n");
		load(a + " || " + b);
		assertEquals(Arrays.asList("piet@example.org (Piet)", "jan@example.org"), shown("File"));
		// a first file that fails leaves nothing of the previous load
		Thread dialog = whenShown(JOptionPane.class, o -> ((JOptionPane) o).setValue(JOptionPane.OK_OPTION));
		load(new File(tmp.getRoot(), "missing.txt") + " || " + b);
		// The missing first file raises a dialog that the watcher closes, and join waits for that.
		dialog.join();
		assertEquals(Arrays.asList("piet@example.org (Piet)"), shown("File"));
		// An empty path reads nothing and leaves the last list in place, so the count stays at 1.
		load("");
		assertEquals("1 recipients", counter("File"));
	}

	@Test
	public void mergedRecipientsAreSavedAsAnAddressBook() throws Exception {
		button(manager, "Merge >").doClick();
		// Merging an empty File list leaves the recipients at zero.
		assertEquals("0 recipients", counter("Recipients"));
		load(write(tmp.newFile("book.csv"), "Jan,Jansen,Jan J,,jan@example.org,Werk\n").getPath());
		button(manager, "Merge >").doClick();
		load(write(tmp.newFile("box.txt"), "jan@example.org, kees@example.net").getPath());
		button(manager, "Merge >").doClick();
		// jan, merged a second time from plain text, keeps the name from the book.
		assertEquals(Arrays.asList("jan@example.org (Jan J)", "kees@example.net"), shown("Recipients"));
		assertEquals("2 recipients", counter("Recipients"));
		// The name is given without an extension, and the file is expected as final.csv. Both rows
		// have 37 columns: 6 fields plus 31 commas, and 5 fields plus 32.
		approve(null, new File(tmp.getRoot(), "final"));
		button(manager, "Save as ...").doClick();
		assertEquals("Jan,Jansen,Jan J,,jan@example.org,Werk" + ",".repeat(31) + "\n,,,,kees@example.net" + ",".repeat(32) + "\n",
				read(new File(tmp.getRoot(), "final.csv")));
	}

	@Test
	public void excludeRemovesLoadedAddressesAndNames() throws Exception {
		load(write(tmp.newFile("all.csv"), ",,Jan J,,jan@example.org\n,,Piet,,piet@example.org\n,,Kees,,kees@example.net\n").getPath());
		button(manager, "Merge >").doClick();
		load(write(tmp.newFile("out.csv"), ",,,,JAN@example.org\n,,piet,,other@example.org\n").getPath());
		// JAN matches jan without regard to case. The name piet matches Piet even though its
		// address differs. Only Kees remains.
		button(manager, "Exclude >").doClick();
		assertEquals(Arrays.asList("kees@example.net (Kees)"), shown("Recipients"));
		assertEquals("1 recipients", counter("Recipients"));
	}
}
