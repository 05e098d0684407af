package eu.dordarix.bulkmailer;

import com.generationjava.io.CsvReader;
import com.generationjava.io.CsvWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Vector;

/**
 * Allows to copy addresses from a list of Recipient to Mozilla Thunderbird CSV file.
 */
public class MozillaAddressBook {

    /**
     * All the recipients in the CSV file.
     */
    public List recipients;

    /**
     * Loads a CSV file which is an address book of Mozilla Thunderbird.
     *
     * @param file the CSV file to load.
     * @throws Exception
     */
    public MozillaAddressBook(File file) throws Exception {
        // Each call to readLine returns one CSV line as an array of column values. The reader is
        // closed only after the last line has been read.
        CsvReader csvReader = new CsvReader(new FileReader(file.getPath()));

        recipients = new Vector();

        String[] line = null;

        int currentLine = 0;

        /*
         * While the end of the file is not reached.
         */
        while ((line = csvReader.readLine()) != null) {
            // Every line is counted, skipped ones included, so the number in the error message
            // matches the record's position in the file.
            currentLine++;

            Recipient recipient = new Recipient();

            // Columns of an address book line:
            //
            // First name,Last name,Display name,Nickname,
            // Primary email,Second email,Work,Home,Fax,Pager,Mobile,
            // Home address,Home address 2,Home City,Home state,Home ZIP Code,
            // Home Country,,Work address,Work address 2,Work city,
            // Work state,Work ZIP Code,Work Country,Job Title,Department,
            // Organization,Web page 1,Web page 2,Birth Year,Birth Month,
            // Birth Day,Custom 1,Custom 2,Custom 3,Custom 4,Notes
            //
            // A line that is too short is reported and skipped
            try {
                // Column 2 holds the display name and column 4 the primary email. A line with
                // fewer than five columns throws here and is skipped.
                recipient.displayName = line[2];
                // Addresses read from an address book are stored in lower case.
                recipient.address = line[4].toLowerCase();
            } catch (Exception e) {
                System.err.println("Error on record " + currentLine);
                e.printStackTrace(System.err);
                continue;
            }

            // A missing display name falls back to the address, so toString does not print "null"
            // for it.
            if (recipient.displayName == null) {
                recipient.displayName = recipient.address;
            }

            recipients.add(recipient);
        }

        csvReader.close();
    }

    /**
     * Creates an address book by using a list of recipients.
     */
    public MozillaAddressBook(List recipients) {
        // The given list is kept as it is, not copied, so later changes by the caller show up in
        // this address book.
        this.recipients = recipients;
    }

    /**
     * Writes the address book to a CSV file.
     *
     * @param file the CSV file to create.
     * @throws Exception
     */
    public void toFile(File file) throws Exception {
        CsvWriter csvWriter = new CsvWriter(new FileWriter(file));

        for (int i = 0; i < recipients.size(); i++) {
            Recipient recipient = (Recipient) recipients.get(i);

            // There are 37 columns, one per heading listed in the constructor. Only the display
            // name (2) and the primary email (4) are filled; every other column is written empty.
            String[] line = new String[37];

            line[0] = "";
            line[1] = "";
            line[2] = recipient.displayName;
            line[3] = "";
            line[4] = recipient.address;
            line[5] = "";
            line[6] = "";
            line[7] = "";
            line[8] = "";
            line[9] = "";
            line[10] = "";
            line[11] = "";
            line[12] = "";
            line[13] = "";
            line[14] = "";
            line[15] = "";
            line[16] = "";
            line[17] = "";
            line[18] = "";
            line[19] = "";
            line[20] = "";
            line[21] = "";
            line[22] = "";
            line[23] = "";
            line[24] = "";
            line[25] = "";
            line[26] = "";
            line[27] = "";
            line[28] = "";
            line[29] = "";
            line[30] = "";
            line[31] = "";
            line[32] = "";
            line[33] = "";
            line[34] = "";
            line[35] = "";
            line[36] = "";

            csvWriter.writeLine(line);
        }

        csvWriter.close();
    }

    /**
     * Addresses come back in recipient order, and duplicates are kept.
     */
    public List getAddresses() {
        List addresses = new Vector();

        for (int i = 0; i < recipients.size(); i++) {
            addresses.add(((Recipient) recipients.get(i)).address);
        }

        return addresses;
    }
}
