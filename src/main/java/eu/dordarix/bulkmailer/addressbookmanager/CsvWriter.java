/*
 * Writes rows of cells as comma-separated UTF-8 text, one row per line. Each fixed-arity writeLine
 * overload builds a list and passes it to writeLine(List). That method joins the cells with commas
 * and lets writeCell add quoting only where a cell needs it. Output is buffered, so data reaches
 * the file only on flush or close.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CsvWriter {

    private BufferedWriter mOut;
    
    /**
     * A missing file is created; an existing one is opened by FileOutputStream in its default
     * mode, which truncates it.
     */
    public CsvWriter( File file ) throws IOException
    {
    	
    	if(!file.exists()) file.createNewFile();
    	mOut = new BufferedWriter( new OutputStreamWriter(
    			new FileOutputStream(file), "UTF-8"));
        
    }
    
    /**
     * Write of line of text. A line of text is a series of
     * cells encoded with Comma Separated Values protocol.
     * @param cells List of objects for which toString method is called.
     */
    public void writeLine( List cells ) throws IOException
    {

        // A null cell writes nothing, leaving an empty field between its commas; an empty list
        // writes a blank line.
        for (int i = 0; i < cells.size(); i++)
        {
            if (i > 0)
            	mOut.write(",");    
            writeCell(mOut, Objects.toString(cells.get(i), null));
        }
        // BufferedWriter.newLine writes the platform line separator, so lines end in LF or CRLF
        // depending on the system.
        mOut.newLine();
    }
    
    public void writeLine() throws IOException
    {
    	List cells = new ArrayList();
    	writeLine(cells);
    }
    
    public void writeLine(String cell) throws IOException
    {
    	List cells = new ArrayList();
    	cells.add(cell);
    	writeLine(cells);
    }

    public void writeLine(String cell1, String cell2) throws IOException
    {
    	List cells = new ArrayList();
    	cells.add(cell1);cells.add(cell2);
    	writeLine(cells);
    }
    
    public void writeLine(String cell1, String cell2, String cell3) throws IOException
    {
    	List cells = new ArrayList();
    	cells.add(cell1);cells.add(cell2);cells.add(cell3);
    	writeLine(cells);
    }
    
    public void writeLine(String cell1, String cell2, String cell3, String cell4) throws IOException
    {
    	List cells = new ArrayList();
    	cells.add(cell1);cells.add(cell2);cells.add(cell3);cells.add(cell4);
    	writeLine(cells);
    }

    public void writeLine(String cell1, String cell2, String cell3, String cell4, String cell5) throws IOException
    {
    	List cells = new ArrayList();
    	cells.add(cell1);cells.add(cell2);cells.add(cell3);cells.add(cell4);cells.add(cell5);
    	writeLine(cells);
    }
    
    public void writeLine(String cell1, String cell2, String cell3, String cell4, String cell5, String cell6) throws IOException
    {
    	List cells = new ArrayList();
    	cells.add(cell1);cells.add(cell2);cells.add(cell3);cells.add(cell4);cells.add(cell5);cells.add(cell6);
    	writeLine(cells);
    }

    public void writeLine(String cell1, String cell2, String cell3, String cell4, String cell5, String cell6, String cell7) throws IOException
    {
    	List cells = new ArrayList();
    	cells.add(cell1);cells.add(cell2);cells.add(cell3);cells.add(cell4);cells.add(cell5);cells.add(cell6);cells.add(cell7);
    	writeLine(cells);
    }
    
    /**
     * Pushes buffered text to the file without closing it.
     */
    public void flush() throws IOException
    {
        mOut.flush();   
    }
    /**
     * Write of cell.
     * @param s Text which is to be written as a cell.
     */
    private static void writeCell( Writer out, String s) throws IOException
    {

        if (s == null)
            return;

        // A cell is quoted when it contains a comma, CR, LF or quote, or starts or ends with a
        // space. CsvReader trims unquoted cells, so quoting keeps those spaces. Quotes inside are
        // doubled: say "hi" is written as "say ""hi""" with outer quotes.
        boolean mustBeQuoted = false;

        // Only a comma is checked because writeLine always separates with a comma.
        if (s.indexOf(",") >= 0 || s.indexOf("\r") >= 0 || s.indexOf("\n") >= 0
            ||  s.indexOf("\"") >= 0
            || s.startsWith(" ")
            || s.endsWith(" "))
            mustBeQuoted = true;

        if (mustBeQuoted)
        {
            out.write("\"");
            s = s.replaceAll("\"", "\"\"");
        }

        out.write(s);

        if (mustBeQuoted)
            out.write("\"");
    }
    
    public void close() throws IOException
    {
    	mOut.close();
    }
}
