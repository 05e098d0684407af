package eu.dordarix.bulkmailer;

/**
 * The Recipient class is used in my program to store recipient data. The String
 * displayName stores the name of the recipient. The String address stores the email
 * address.
 */
public class Recipient {

	/**
	 * The displayed public name of the recipient.
	 */
	public String displayName;

	/**
	 * Email address.
	 */
	public String address;

	@Override
	public String toString() {
		return displayName + " <" + address + ">";
	}
}
