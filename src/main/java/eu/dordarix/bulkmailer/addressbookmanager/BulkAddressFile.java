package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Extracts the email addresses found anywhere in a file.
 */
public class BulkAddressFile {
    // Characters that may appear in an email address before and after the @
    private final static String VALID_PREFIX_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-.0123456789";
    /**
     * The same characters are allowed on both sides of the @.
     */
    private final static String VALID_SUFFIX_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-.0123456789";

    // All the addresses in the file
    private List addresses = new Vector();

    /*
     * Loads the file.
     */
    public BulkAddressFile(File file) throws java.io.IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));

        String line;

        // The scan works line by line, so an address is never taken across a line break.
        while ((line = reader.readLine()) != null) {
            int index = 0;
			int backScanIndex;

			/*
			 * For all the @ (at) characters in the line.
			 */
			while ((index = line.indexOf('@', index)) != -1) {
				/*
				 * Look for all the characters in the email address before
				 * the @.
				 */
				backScanIndex = 0;
				// Walks left from the @ while the characters are allowed. backScanIndex ends as the
				// number of address characters before the @, and 0 when the @ starts the line.
				while (index - backScanIndex != 0
						&& VALID_PREFIX_CHARS.indexOf(line.substring(index - backScanIndex - 1, index - backScanIndex))
						!= -1) {
					backScanIndex++;
				}

				/*
				 * Look for all the characters in the email address after
				 * the @.
				 */
				int forwardScanIndex = 1;
				while (index + forwardScanIndex != line.length()
						&& VALID_SUFFIX_CHARS.indexOf(line.substring(index + forwardScanIndex, index + forwardScanIndex + 1)) != -1) {
					forwardScanIndex++;
				}

				/*
				 * Extracts the string representing the address with the
				 * @
				 */
				String emailAddress = line.substring(index - backScanIndex, index + forwardScanIndex);

				/*
				 * Verify if this is a valid email address
				 */
				if (isValid(emailAddress)) {
					/*
					 * Add the address.
					 */
					addresses.add(emailAddress);
				}

				// Go on
				index += forwardScanIndex;
			}
		}

        // Candidates that fail isValid are dropped. Duplicates are kept.
        reader.close();
    }

    /**
     * Returns All the addresses contained in the file.
     */
    public List getAddresses() {
        // The internal list is returned as it is, in file order, duplicates included.
        return addresses;
    }

    /**
     * Returns the recipients in this file.
     */
    public List toRecipientList() {
        List recipientList = new Vector();

        for (int i = 0; i < addresses.size(); i++) {
            Recipient recipient = new Recipient();

            recipient.address = (String)addresses.get(i);
            // The display name is set to the address, so excludeDuplicates later clears it.
            recipient.displayName = recipient.address;

            recipientList.add(recipient);
        }

        return recipientList;
    }

    /*
     * Check if the mail header address is consistent.
     */
    public boolean isValid(String emailAddress) {
        boolean valid = true;

        // Every candidate built by the scanner contains an @. The domain is everything after the
        // first @.
        String local = emailAddress.substring(0, emailAddress.indexOf('@'));
        String domain = "";

      	/*
      	 * Gets the right part of the address.
      	 */
      	if (emailAddress.indexOf('@') != emailAddress.length() - 1) {
          	domain = emailAddress.substring(emailAddress.indexOf('@') + 1);
		} else { // Not valid because the address is like test@
      		valid = false;
        }

      	/*
      	 * Checks the address does not start with @ or a dot.
      	 */
      	if (valid
                && ((emailAddress.charAt(0) == '@' || emailAddress.charAt(0) == '.')
			/*
			 * Checks if the prefix does not end with a .
			 */
			|| local.charAt(local.length() - 1) == '.'
			/*
			 * Checks if none of the points in the suffix are at the end,
			 * at the start or missing.
 			 */
			|| domain.charAt(domain.length() - 1) == '.' || domain.charAt(0) == '.'
			|| domain.indexOf(".") == -1)) {
        	valid = false;
        }

        return valid;
    }

    public static void main(String[] args) {
        try {
            // The input file is read completely before the writer truncates the same path.
            BulkAddressFile file = new BulkAddressFile(new File("FilePath"));
            List addresses = file.getAddresses();
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File("FilePath"))));
            for (int i = 0; i < addresses.size(); i++) {
                String address = (String)addresses.get(i);
                // The address goes into columns 2 and 4 of the address book layout, which are the
                // display name and the primary email.
                writer.println(",," + address + ",," + address + ",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,");
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
}
