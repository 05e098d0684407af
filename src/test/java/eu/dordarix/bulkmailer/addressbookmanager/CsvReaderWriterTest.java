/*
 * Writes rows with CsvWriter and reads them back with CsvReader, covering quoting, line breaks
 * inside cells and files larger than the reader's buffer. It also checks RollingCharBuffer
 * directly and expects InvalidCsvException for broken quoting.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvReaderWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenRowsReadBackTheSame() throws Exception {
		File file = tmp.newFile("rows.csv");
		CsvWriter writer = new CsvWriter(file);
		writer.writeLine("plain", "with, comma", "say \"hi\"");
		// A null cell is expected to read back as "". Outer blanks and an embedded line break are
		// kept.
		writer.writeLine(" padded ", null, "two\nlines", "");
		writer.close();
		CsvReader reader = new CsvReader(file.getPath());
		assertEquals(Arrays.asList("plain", "with, comma", "say \"hi\""), Arrays.asList(reader.readLine()));
		assertEquals(Arrays.asList(" padded ", "", "two\nlines", ""), Arrays.asList(reader.readLine()));
		reader.close();
	}

	@Test
	public void readsFilesLargerThanItsBuffer() throws Exception {
		File file = tmp.newFile("big.csv");
		CsvWriter writer = new CsvWriter(file);
		for (int i = 0; i < 3000; i++) {
			// The last cell holds a comma, so every row needs quoting. 3000 rows push reading
			// across many refills of the buffer.
			writer.writeLine("Name " + i, "", "user" + i + "@example.org", "Street " + i + ", Town");
		}
		writer.close();
		CsvReader reader = new CsvReader(file.getPath());
		for (int i = 0; i < 3000; i++) {
			assertEquals(Arrays.asList("Name " + i, "", "user" + i + "@example.org", "Street " + i + ", Town"), Arrays.asList(reader.readLine()));
		}
		reader.close();
	}

	@Test
	public void bufferKeepsItsCharsInOrderOverShortReadsAndTheWrap() throws Exception {
		// Capacity 8. After "abcd" with 2 dropped, "cd" sits in slots 2 and 3, so filling all 8
		// chars later must wrap past the end of the array.
		RollingCharBuffer buffer = new RollingCharBuffer(8);
		buffer.appendChars(new StringReader("abcd"));
		buffer.dropChars(2);
		// a stream that gives at most two chars a read
		Reader shortReads = new FilterReader(new StringReader("efghij")) {
			public int read(char[] chars, int offset, int length) throws IOException {
				return super.read(chars, offset, Math.min(length, 2));
			}
		};
		buffer.appendChars(shortReads);
		// A single append may stop short of full, taking only "ef" here. The next append continues
		// in order until the buffer holds 8 chars.
		assertEquals("cdef", buffer.createString(0, buffer.getCount()));
		buffer.appendChars(shortReads);
		assertEquals("cdefghij", buffer.createString(0, buffer.getCount()));
		// createString offsets count from the oldest char, so 7 is the last one, "j".
		assertEquals("j", buffer.createString(7, 1));
	}

	@Test
	public void brokenQuotingThrowsInvalidCsvException() throws Exception {
		// unterminated, data outside the quotes, two quoted parts in one cell
		for (String broken : new String[] {"a,\"open\n", "\"a\"x,b\n", "\"a\" \"b\",c\n"}) {
			try {
				// Each input must throw during readLine; reaching fail means it was accepted.
				new CsvReader(new ByteArrayInputStream(broken.getBytes())).readLine();
				fail(broken);
			} catch (InvalidCsvException e) {
			}
		}
	}
}
