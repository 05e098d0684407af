/*
 * Checks the address extractors in two ways. Their mains run in child JVMs with the temporary
 * folder as working directory, and their constructors are called directly to see which strings
 * count as addresses. The BulkAddressFile and MailboxFile mains rewrite a file named FilePath in
 * place. The MozillaMailBox main reads a fixed profile folder below the working directory and
 * writes CSV files into a fixed output folder.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

import static eu.dordarix.bulkmailer.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The address extractors: their mains, run as commands, and the rules they scan by.
 */
public class AddressExtractorsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * ROW holds the empty trailing columns and the line end of each written row.
	 */
	static final String ROW = ",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,\n";

	@Test
	public void mainsRewriteFilePathAsAddressBookRows() throws Exception {
		File filePath = new File(tmp.getRoot(), "FilePath");
		for (Class extractor : new Class[] {BulkAddressFile.class, MailboxFile.class}) {
			// The input is written again before each extractor runs, because the previous main
			// overwrote FilePath. Both the header and the free text yield an address, which is
			// written as both display name and address.
			write(filePath, "From: Jan <jan@example.org>\nzie ook piet.p@mail.example.com\n");
			runMain(tmp.getRoot(), extractor.getName());
			assertEquals(",,jan@example.org,,jan@example.org" + ROW + ",,piet.p@mail.example.com,,piet.p@mail.example.com" + ROW, read(filePath));
		}
	}

	@Test
	public void mozillaMailBoxMainWritesACsvPerMailboxAndOneForAll() throws Exception {
		File mail = new File(tmp.getRoot(), "C:/Documents and Settings/sampleuser/Application Data/Mozilla/Profiles/default/gj2fzcs2.slt/Mail/pop.example");
		File out = new File(tmp.getRoot(), "C:/Documents and Settings/sampleuser/Desktop/AddressBooks/ExtractedEmails");
		// The output folder is made beforehand, and the test lists whatever appears in it.
		out.mkdirs();
		write(new File(mail, "Inbox"), "From: Jan <Jan@Example.org>\nTo: kees@example.net\n");
		// The index file's address and everything in Trash are expected in no output file.
		write(new File(mail, "Inbox.msf"), "x@example.org");
		write(new File(mail, "Sent"), "To: kees@example.net\n");
		write(new File(mail, "Trash"), "To: weg@example.org\n");
		runMain(tmp.getRoot(), MozillaMailBox.class.getName());
		// each name starts with the time in milliseconds; the mailboxes are read in directory order
		java.util.Map written = new java.util.TreeMap();
		for (File csv : out.listFiles()) {
			String[] lines = read(csv).split("\n");
			Arrays.sort(lines);
			// The key drops the time prefix up to the first underscore. Lines are sorted because
			// their order is not asserted, and the TreeMap orders the keys so toString is stable.
			written.put(csv.getName().substring(csv.getName().indexOf('_') + 1), Arrays.asList(lines));
		}
		assertEquals("{All.csv=[jan@example.org, kees@example.net], pop.example_Inbox.csv=[jan@example.org, kees@example.net], "
				+ "pop.example_Sent.csv=[kees@example.net]}", written.toString());
	}

	@Test
	public void mozillaMailBoxSkipsIdsRoutingAndListAddresses() throws Exception {
		File box = write(tmp.newFile("box"), "DKIM-Signature: v=1;\n  b=x\nMessage-ID: <a.b@host.example>\nReturn-Path: <ret@example.org>\n"
				+ "From: news-bounce@lists.example, unsubscribe@lists.example\nTo: 1234567abc@x.example, ok@legacy-org.example\n"
				+ "Cc: soft@break.example =\nlost@example.org\ncontinued@example.org\n");
		// Of all the header addresses only these two are expected; the rest fall under the kinds
		// the test name lists.
		assertEquals(Arrays.asList("ok@org.example", "continued@example.org"), new MozillaMailBox(box).getEmailAddresses());
	}

	@Test
	public void mailboxFileJoinsSoftBreaksAndSkipsIds() throws Exception {
		File box = write(tmp.newFile("box"), "Message-Id: <id@host.example>\nMessage-ID:\n <next@host.example>\n"
				+ "To: jan@exam=\nple.org, smtp@smtp.example.org\nCc: a@b.museum, c@d.abcd, e@f.c0m\n");
		// The soft break inside "exam=\nple.org" is expected to be joined. Both Message-Id
		// spellings, including the folded one, are skipped. The smtp@ address and the "abcd" and
		// "c0m" endings are rejected, while "museum" is kept.
		assertEquals(Arrays.asList("jan@example.org", "a@b.museum"), new MailboxFile(box).getAddresses());
	}

	@Test
	public void bulkAddressFileKeepsOnlyWellFormedAddresses() throws Exception {
		File file = write(tmp.newFile("any"), "jan@example.org test@ .a@b.org a.@b.org a@b a@.b.org a@b.org. jan@example.org");
		// Rejected: nothing after @, a dot at either end of the local part, a domain without a
		// dot, a domain starting or ending with a dot. Duplicates are not removed, so jan appears
		// twice.
		assertEquals(Arrays.asList("jan@example.org", "jan@example.org"), new BulkAddressFile(file).getAddresses());
	}
}
