/*
 * Converts between an address book in CSV form and a list of Recipient objects, using the
 * generationjava CSV reader and writer. Column 2 holds the display name and column 4 the address,
 * and the other columns are carried unchanged in otherFields.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Vector;

public class MozillaAddressBook {

	public MozillaAddressBook(File file) throws Exception
	{
		com.generationjava.io.CsvReader csvReader = new com.generationjava.io.CsvReader(new BufferedReader(new FileReader(file)));
		recipients = new Vector();
		
		String[] fields; 
		
		while ((fields = csvReader.readLine()) != null) {
			Recipient recipient = new Recipient();
			
			// An empty name column falls back to the address; toFile writes an empty name again
			// when the two match.
			if (("").equals(fields[2]))
				recipient.displayName = fields[4];
			else 
				recipient.displayName = fields[2];
			
			recipient.address = fields[4];
			
			recipient.otherFields = new String[fields.length];
			
			
			for (int i = 0; i < fields.length ; i++)
			{
				// Slots 2 and 4 stay null in otherFields because those values live in displayName
				// and address.
				if ((i != 2) && ( i != 4))
					recipient.otherFields[i] = fields[i].replaceAll("\r", "");
				
			}

			
			// Rows whose Recipient fails isValid are dropped.
			if (recipient.isValid())
				recipients.add(recipient);
		}
		
		csvReader.close();

	}
	
	public MozillaAddressBook(List recipients)
	{
		this.recipients = recipients;
	}

	public void toFile(File file) throws Exception
	{
		com.generationjava.io.CsvWriter csvWriter = new com.generationjava.io.CsvWriter(new BufferedWriter(new FileWriter(file)));
	
		for (int i = 0; i < recipients.size() ; i++)
		{
			Recipient recipient = (Recipient)recipients.get(i);
			
			// Each row is written with 37 columns, and missing extra fields become empty strings.
			String[] fields = new String[37];
			
			// Replaces a null otherFields on the recipient itself, not only for this write.
			if (recipient.otherFields == null)
				recipient.otherFields = new String[0];
				
			for (int j = 0; j < fields.length; j++)
			{
				if (j == 2)
				{
					if (recipient.address.equals(recipient.displayName))
						fields[j] = "";
					else
						fields[j] = recipient.displayName;
				}
				else if (j == 4)
					fields[4] = recipient.address;
				else {

					if (j < recipient.otherFields.length)
						fields[j] = recipient.otherFields[j];
					else
						fields[j] = "";
				}
			}
			
			csvWriter.writeLine(fields);
		}
		
		csvWriter.close();

	}

	public List recipients;
	
}
