/*
 * Wraps a byte stream or a named file in a reader and parses it row by row into decoded strings.
 * The constructors only pick defaults and hand off to init, which builds the CsvFieldReader: a
 * comma separator, a 50000-character field limit, and the platform default charset when none is
 * given. readLine drives that reader for one line and passes each raw field through decodeString,
 * which strips CSV quoting.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CsvReader 
{
    private static final int DEFAULT_MAX_FIELD_SIZE = 50000;

    public CsvReader(InputStream s) { init(s, null, ',', DEFAULT_MAX_FIELD_SIZE); }
    public CsvReader(InputStream s, int maxFieldSize) { init(s, null, ',', maxFieldSize); }
    public CsvReader(InputStream s, char fieldSeparator) { init(s, null, fieldSeparator, DEFAULT_MAX_FIELD_SIZE); }

    public CsvReader(InputStream s, Charset enc) { init(s, enc, ',', DEFAULT_MAX_FIELD_SIZE); }
    public CsvReader(InputStream s, Charset enc, char fieldSeparator) { init(s, enc, fieldSeparator, DEFAULT_MAX_FIELD_SIZE); }
    public CsvReader(InputStream s, Charset enc, int maxFieldSize) { init(s, enc, ',', maxFieldSize); }
    public CsvReader(InputStream s, Charset enc, char fieldSeparator, int maxFieldSize) { init(s, enc, fieldSeparator, maxFieldSize); }

    public CsvReader(String filename) throws FileNotFoundException { init(filename, null, ',', DEFAULT_MAX_FIELD_SIZE); }
    public CsvReader(String filename, char fieldSeparator) throws FileNotFoundException { init(filename, null, fieldSeparator, DEFAULT_MAX_FIELD_SIZE); }
    public CsvReader(String filename, Charset enc) throws FileNotFoundException { init(filename, enc, ',', DEFAULT_MAX_FIELD_SIZE); }
    public CsvReader(String filename, Charset enc, char fieldSeparator) throws FileNotFoundException { init(filename, enc, fieldSeparator, DEFAULT_MAX_FIELD_SIZE); }

    /**
     * Opens the file itself; the stream is closed later through the reader in close.
     */
    public void init(String filename, Charset enc, char fieldSeparator, int maxFieldSize) throws FileNotFoundException
    {
	init(new FileInputStream(filename), enc, fieldSeparator, maxFieldSize);
    }

    private void init(InputStream s, Charset enc, char fieldSeparator, int maxFieldSize)
    {
	this.fieldSeparator = fieldSeparator;
	stream = s;
	reader = (enc == null) ? new InputStreamReader(s): new InputStreamReader(s, enc);
	fieldReader = new CsvFieldReader(reader, fieldSeparator, maxFieldSize);
    }

    public char getSeparator() { return fieldSeparator; }

    /**
     * Returns null instead of an array once the input is used up.
     */
    public String[] readLine() throws IOException, InvalidCsvException
    {
	ArrayList row = new ArrayList();
	if (readLine(row))
	{
	    String[] result = new String[row.size()];
	    row.toArray(result);
	    return result;
	}
	else
	    return null;
    }

    /**
     * Clears the given list first, so a reused list holds only this line; on false it is left
     * empty.
     */
    public boolean readLine(List row) throws IOException, InvalidCsvException
    {
	row.clear();

	if (fieldReader.nextLine())
	{
	    // nextLine set the flag to true, so every line yields at least one field, possibly an
	    // empty one.
	    while (fieldReader.getHasMoreFieldsInThisLine())
	    {
		String encodedCell = fieldReader.nextField();
		row.add(decodeString(encodedCell));
	    }
	    return true;
	}
	else
	    return false;
    }

    /**
     * Decides quoting from the first character that is not a space: a quote means quoted, and
     * anything else returns the cell trimmed. Example: two spaces then "x""y" trims to "x""y",
     * becomes x""y without the outer quotes, and x"y after the doubled quote collapses.
     */
    private static String decodeString(String cell) throws InvalidCsvException
    {
	boolean isQuoted = false;
	char[] chars = cell.toCharArray();
	for(int i = 0; i < chars.length; i ++)
	{
	    char c = chars[i];
	    if (c == '"') 
	    {
		isQuoted = true;
		break;
	    }
	    else if (c != ' ')
		break;
	}

	// An empty or all-space cell counts as unquoted and comes back as an empty string.
	if (isQuoted == false)
	    return cell.trim();

	cell = cell.trim();
	// Any text before the opening quote or after the closing quote, other than trimmed whitespace,
	// makes the cell invalid.
	if ((cell.charAt(0) != '"') || (cell.charAt(cell.length() - 1) != '"'))
	    throw new InvalidCsvException("Data found outside the quotes.");

	cell = cell.substring(1, cell.length() - 1);
	cell = cell.replaceAll("\"\"", "\"");
	// CR characters are removed from quoted text, so a quoted CRLF line break comes back as a bare
	// LF.
	cell = cell.replaceAll("\r", "");
	return cell;
    }

    /**
     * The field reader closes the same character reader; closing an InputStreamReader also closes
     * its underlying stream.
     */
    public void close() throws IOException
    {
	fieldReader.close();
	if (reader != null)
	    reader.close();
	else if (stream != null)
	    stream.close();
    }

    private char fieldSeparator;
    private CsvFieldReader fieldReader;
    private Reader reader;
    private InputStream stream;
}
