/*
 * Scans a mailbox text file for email addresses when constructed and keeps each address that
 * passes isValid, in order and with repeats. Each line is first joined to earlier lines that ended
 * in a quoted-printable soft break. Header lines holding message, content or reference identifiers
 * are skipped, since those contain '@' without being addresses. Remaining lines get a few
 * quoted-printable escapes decoded and are searched around each '@' for an address. The results
 * can be read as strings or turned into Recipient objects.
 */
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

public class MailboxFile {

	public MailboxFile(File file) throws IOException {

		BufferedReader in = new BufferedReader(new FileReader(file));
		String line;
		boolean inReferences = false;
		boolean inMessageId = false;
		String previous = "";
		while ((line = in.readLine()) != null) {

			int index = 0;
			// Lines of zero or one character are ignored; a pending soft-broken prefix survives
			// them and is joined to the next longer line.
			if (line.length() > 1) {

				// A trailing "=" marks a quoted-printable soft line break
				if (line.lastIndexOf("=") == (line.length() - 1)
						&& VALID_CHARS.indexOf(line
								.charAt(line.length() - 2)) != -1) {
					// The '=' is removed and the text held until a line without a soft break
					// arrives; the character before '=' must be in VALID_CHARS, or the line is not
					// joined.
					previous += line.substring(0, line.length() - 1);
					continue;
				} else {
					line = previous + line;
					previous = "";

					if (line.indexOf("Message-Id: <") == 0
							|| line.indexOf("In-Reply-To: <") == 0
							|| line.indexOf("In-reply-to: <") == 0
							|| line.indexOf("Content-Id: <") == 0
							|| line.indexOf("Content-id: <") == 0
							|| line.indexOf("Content-ID: <") == 0
							|| line.indexOf("Envelope-ID: ") == 0
							|| line.indexOf("Envelope-Id: ") == 0
							|| line.indexOf("Envelope-id: ") == 0
							|| line.indexOf("<bounce-id=") == 0
							|| line.indexOf(" id <") != -1
							|| line.indexOf("cid:") != -1
							|| line.indexOf(" cite=\"mid") != -1
							|| line.indexOf(" cite=3Dmid") != -1
							|| line.indexOf("Message-id: <") == 0
							|| line.indexOf("X-ME-UUID: ") == 0
							|| line.indexOf("Message-ID: <") == 0
							|| (inReferences && line.indexOf("\t <") == 0)
							|| (inMessageId)) {
						// The line after a Message-Id header that had no angle bracket is skipped
						// once, then the flag resets.
						if (inMessageId)
							inMessageId = false;
					} else {

						// Such a header line is itself still scanned below; only the line after it
						// is skipped.
						if (line.indexOf("Message-Id: ") == 0
								|| line.indexOf("Message-ID: ") == 0
								|| line.indexOf("Message-id: ") == 0) {
							inMessageId = true;
						}

						// Any scanned line ends a References block; while the block lasts,
						// continuation lines that start with a tab, a space and '<' are skipped.
						inReferences = false;

						if (line.indexOf("References: <") == 0) {
							
							inReferences = true;
							continue;
						}

						// Decodes the quoted-printable escapes for '.', '=' and '>', so encoded
						// addresses and their delimiters show as plain characters.
						line = line.replaceAll("=2E", ".");
						line = line.replaceAll("=3D", "=");
						line = line.replaceAll("=3E", ">");

						while ((index = line.indexOf('@', index)) != -1) {
							
							// Counts address characters just before the '@', stopping at the line
							// start or at the first character outside VALID_PREFIX_CHARS.
							int backScanIndex = 0;
							while (index - backScanIndex != 0)
							{
								if (VALID_PREFIX_CHARS.indexOf(line.substring(index - backScanIndex - 1, index - backScanIndex)) == -1)
									break;
								
								backScanIndex++;
							}

							
							int forwardScanIndex = 1;
							while ((index + forwardScanIndex) != line.length())
							{
								if (VALID_SUFFIX_CHARS.indexOf(line.substring(index + forwardScanIndex, index + forwardScanIndex + 1)) == -1)
									break;
								
								forwardScanIndex++;
							}
							
							String emailAddress = line.substring(index - backScanIndex, index + forwardScanIndex);
							if (isValid(emailAddress))
								addresses.add(emailAddress);

							// Resuming after the candidate keeps one address from being found
							// twice; the loop ends when no later '@' exists.
							index += forwardScanIndex;
						}
					}

				}
			}

		}
		in.close();

	}

	public List getAddresses() {
		return addresses;
	}
	
	/**
	 * Each address becomes a Recipient whose display name is the address itself.
	 */
	public List toRecipientList()
	{
		List recipientList = new Vector ();
		for (int i = 0; i < addresses.size(); i++)
		{
			Recipient recipient = new Recipient();
			recipient.address = (String) addresses.get(i);
			recipient.displayName = recipient.address;
			recipientList.add(recipient);
		}
		return recipientList;
	}

	public boolean isValid(String emailAddress) {
		boolean valid = true;
		String local = emailAddress.substring(0, emailAddress.indexOf('@'));
		String domain = "";
		String topDomain = "";

		if (emailAddress.indexOf('@') != (emailAddress.length() - 1)) {
			domain = emailAddress.substring(emailAddress.indexOf('@') + 1);
		} else {
			valid = false;
		}

		if (domain.length() >= 3) {
			topDomain = domain.substring(domain.lastIndexOf('.') + 1);
		} else {
			valid = false;
		}

		// The tests stop at the first true one, so charAt(0) == '@' is checked before local.charAt
		// runs on an empty local part.
		if (valid && (emailAddress.charAt(0) == '@'
				|| emailAddress.charAt(0) == '.'
				|| emailAddress.charAt(0) == '-'
				|| emailAddress.charAt(0) == '_'
				|| local.charAt(local.length() - 1) == '.'
				|| domain.indexOf("smtp") != -1
				|| domain.charAt(domain.length() - 1) == '.' 
				|| domain.charAt(0) == '.'
				|| domain.indexOf(".") == -1)) {

			valid = false;
		}

		if (valid) {

			if (topDomain.length() != 2 && topDomain.length() != 3) {

				boolean exception = false;
				for (int i = 0; i < MORE_THAN_3_CHAR_TOP_LEVEL_DOMAINS.length; i++) {
					if (MORE_THAN_3_CHAR_TOP_LEVEL_DOMAINS[i].equals(topDomain))
						exception = true;
				}

				if (!exception) {
					valid = false;
				}
			}
		}

		if (valid) {
			for (int i = 0; i < topDomain.length(); i++) {
				if (TOP_DOMAIN_VALID_CHARS.indexOf(topDomain.charAt(i)) == -1)
					valid = false;
			}
		}

		return valid;
	}

	private static final String[] MORE_THAN_3_CHAR_TOP_LEVEL_DOMAINS = {

	"aero", "asia", "coop", "info", "jobs", "mobi", "museum", "name", "travel"

	};
	
	private static final String VALID_PREFIX_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-.0123456789";
	private static final String VALID_SUFFIX_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-.0123456789";
	private static final String TOP_DOMAIN_VALID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final String VALID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-.0123456789@";
	
	/**
	 * Reads addresses with BulkAddressFile and writes each on its own line with the address in
	 * columns 2 and 4, counting from 0, which are the name and address columns MozillaAddressBook
	 * reads.
	 */
	public static void main(String[] args) {

		try {
			BulkAddressFile bulkAddressFile = new BulkAddressFile(new File(
					"FilePath"));
			List addresses = bulkAddressFile.getAddresses();

			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
					new File("FilePath"))));

			for (int i = 0; i < addresses.size(); i++) {

				String emailAddress = (String) addresses.get(i);
				out
						.println(",,"
								+ emailAddress
								+ ",,"
								+ emailAddress
								+ ",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,");
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Filled only by the constructor.
	 */
	private List addresses = new Vector();
}
