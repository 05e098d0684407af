/*
 * Checks that MozillaAddressBook reads the address column of a comma-separated book, lowercases it
 * and skips rows shorter than five columns, and that toFile writes the addresses back.
 */
package eu.dordarix.bulkmailer;

import static eu.dordarix.bulkmailer.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MozillaAddressBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsWritesAndListsAddresses() throws Exception {
		// a line shorter than five columns is skipped
		MozillaAddressBook book = new MozillaAddressBook(write(tmp.newFile("in.csv"), "Jan,Jansen,Jan J,,Jan@Example.org,Werk\nkort\n,,,,piet@example.org\n"));
		assertEquals(Arrays.asList("jan@example.org", "piet@example.org"), book.getAddresses());
		File out = tmp.newFile("out.csv");
		book.toFile(out);
		// Only the display name and the address survive, in columns three and five. First name,
		// last name and "Werk" are dropped. With 4 commas before the address and 32 after it, each
		// row has 37 columns.
		assertEquals(",,Jan J,,jan@example.org" + ",".repeat(32) + "\n,,,,piet@example.org" + ",".repeat(32) + "\n", read(out));
	}
}
