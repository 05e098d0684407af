/*
 * Checked exception the CSV reading code throws when input breaks its format rules.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

public class InvalidCsvException extends Exception {
	static final long serialVersionUID = 1L;

	public InvalidCsvException(String message)
	{
		super(message);
	}
    
}
