/*
 * Splits character input into CSV fields one at a time, tracking whether the current line has more
 * fields and whether the input is used up. Callers call nextLine and then call nextField while
 * getHasMoreFieldsInThisLine is true. nextField loads characters into a rolling buffer and asks
 * findEndingSeparator where the field stops. It then cuts out the text and drops the consumed
 * characters. The separator that ended a field is kept at the buffer's start, so each later field
 * begins at index 1.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.IOException;
import java.io.Reader;

public class CsvFieldReader {
    public CsvFieldReader(Reader s, char fieldSeparator, int maxFieldSize)
    {
	internalReader = s;
	this.maxFieldSize = maxFieldSize;
	buffer = new RollingCharBuffer(maxFieldSize + 10);
	this.fieldSeparator = fieldSeparator;
	atBeginningOfFile = true;
	eof = false;
	hasMoreFieldsInThisLine = false;
    }

    public boolean getHasMoreFieldsInThisLine() { return hasMoreFieldsInThisLine; }

    public boolean nextLine()
    {
	if (eof)
	    return false;
	// Only arms the field loop; no characters are read until nextField is called.
	hasMoreFieldsInThisLine = true; 
	return true;
    }

    public String nextField() throws IOException, InvalidCsvException
    {
	if (eof)
	    throw new InvalidCsvException("You cannot call NextField() if the end of file was found previously.");


	buffer.appendChars(internalReader);

	int beginningFieldSeparaterPos;
	boolean isTwoCharSeparator;

	// Nothing precedes the first field of the file, so its separator is treated as sitting at
	// index -1 instead of a kept separator at 0.
	if (atBeginningOfFile)
	    beginningFieldSeparaterPos = -1;
	else 
	    beginningFieldSeparaterPos = 0;

	// Example: "a,b\r\nc" first yields "a" (end 1, one char dropped). It then yields "b" (end 2 on
	// the CR, three chars dropped, leaving "\nc"). Last it yields "c", with end equal to the
	// count, which sets eof.
	int endingFieldSeparaterPos = findEndingSeparator(buffer, buffer.getCount(), fieldSeparator, beginningFieldSeparaterPos);

	// No terminator in the buffered text means the rest of the input is this final field, so the
	// reader is marked at end of file.
	if (endingFieldSeparaterPos == buffer.getCount())
	{
	    eof = true;
	    hasMoreFieldsInThisLine = false;
	    isTwoCharSeparator = false;
	}
	else if (endingFieldSeparaterPos + 1 == buffer.getCount())
	{
	    isTwoCharSeparator = false;
	    // A line break as the last char ends the line; only a field separator means more fields.
	    hasMoreFieldsInThisLine = (buffer.get(endingFieldSeparaterPos) == fieldSeparator);
	}
	else if ((buffer.get(endingFieldSeparaterPos) == '\r') && (buffer.get(endingFieldSeparaterPos + 1) == '\n'))
	{
	    isTwoCharSeparator = true;
	    hasMoreFieldsInThisLine = false;
	}
	else if (buffer.get(endingFieldSeparaterPos) == fieldSeparator)
	{
	    hasMoreFieldsInThisLine = true;
	    isTwoCharSeparator = false;
	}
	else
	{
	    hasMoreFieldsInThisLine = false;
	    isTwoCharSeparator = false;
	}

	// The field length is the gap between the two separators; a field over the limit is rejected
	// before any string is built.
	if (endingFieldSeparaterPos - beginningFieldSeparaterPos - 1 > maxFieldSize)
	    throw new InvalidCsvException("The size of the field was greater than the maximum: " + maxFieldSize);
	String field = buffer.createString(beginningFieldSeparaterPos + 1, endingFieldSeparaterPos - beginningFieldSeparaterPos - 1);

	if (!eof)
	{
	    int nextBeginningSepPos = endingFieldSeparaterPos; 
	    // For CRLF the CR is dropped too, so the kept LF becomes the next field's leading
	    // separator.
	    if (isTwoCharSeparator)
		nextBeginningSepPos++;

	    buffer.dropChars(nextBeginningSepPos);
	}

	atBeginningOfFile = false;

	return field;
    }

    /**
     * Returns the index of the character that ends the field: a separator, a LF, or the CR of a
     * CRLF, each ignored inside quotes. It returns the buffer count when nothing ends the field,
     * including when a closing quote or a lone CR is the last buffered character.
     */
    private static int findEndingSeparator(RollingCharBuffer buffer, int charsInBuffer, char fieldSeparator, int beginningFieldSeparaterPos) throws InvalidCsvException, IOException{

	boolean insideQuote = false;
	int quotedTextCount = 0;

	for (int i = beginningFieldSeparaterPos + 1;
	     i < charsInBuffer;
	     i++)
	{
	    char c = buffer.get(i);
	    if (c == '"')
	    {
		if (insideQuote)
		{
		    if (i + 1 == charsInBuffer)
			return i + 1; 

		    // A quote followed by another quote is an escaped quote, so the pair is skipped and
		    // the quote stays open; any other following character closes it.
		    if (buffer.get(i + 1) != '"')
		    { 
			insideQuote = false;
			quotedTextCount ++;
		    }
		    else
			i++;
		}
		else
		{
		    // Only one quoted section is allowed per field; a second opening quote throws.
		    if (quotedTextCount != 0)
			throw new InvalidCsvException("Multiple quoted text found in one cell.");
		    insideQuote = true;
		}
	    }
	    else if (c == fieldSeparator)
	    {
		if (!insideQuote)
		    return i;
	    }
	    else if (c == '\r')
	    {
		if (!insideQuote)
		{
		    if (i + 1 == charsInBuffer)
			return i + 1; 

		    // A CR that is not followed by LF stays part of the field text.
		    if (buffer.get(i + 1) == '\n')
			return i;
		}
	    }
	    else if (c == '\n')
	    {
		if (!insideQuote)
		    return i;
	    }
	}

	if (insideQuote == true)
	    throw new InvalidCsvException("Unterminated quoted data.");
	else
	    return charsInBuffer;
    }


    public void close() throws IOException
    {
	buffer = null;
	internalReader.close();
    }

    private Reader internalReader;

    private int maxFieldSize;
    private RollingCharBuffer buffer;

    private char fieldSeparator;
    private boolean hasMoreFieldsInThisLine;
    private boolean atBeginningOfFile;
    private boolean eof;
}
