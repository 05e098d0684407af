package eu.dordarix.bulkmailer.addressbookmanager;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Addresses are compared ignoring case. Each method returns a new list, but excludeDuplicates
 * changes the display names of the recipients passed in.
 */
public class AddressListOrganizer {
	/**
	 * Excludes all recipients having the same address from the list.
	 *
	 * @param recipients the list of recipients.
	 *
	 * @return the list of recipients without duplicates.
	 */
	public List excludeDuplicates(List recipients) {
		List organizedRecipients = new Vector();

		for (int i = 0; i < recipients.size(); i++) {
			Recipient recipient = (Recipient)recipients.get(i);

			/*
			 * A display name equal to the address is no real name, so it
			 * is cleared.
			 */
			if (recipient.address.equals(recipient.displayName)) {
				// This changes the caller's recipient object. The comparison with the address is
				// case-sensitive.
				recipient.displayName = "";
			}

			/*
			 * If this address does not appear again later in the list
			 */
			boolean duplicate = false;

			for (int j = i + 1; j < recipients.size(); j++) {
				if (recipient.address.equalsIgnoreCase(((Recipient)recipients.get(j)).address)) {
					duplicate = true;
					break;
				}
			}

			if (!duplicate) {
				organizedRecipients.add(recipient);
			}
		}

		return organizedRecipients;
	}

	/**
	 * Merges the second list of recipients with the first one.
	 *
	 * @param original the first list of recipients.
	 *
	 * @param toMerge the second list of recipients.
	 *
	 * @return the list of merged recipients.
	 */
	public List merge(List original, List toMerge) {
		// Result order: every entry of toMerge, replaced by a merged copy where the address
		// matches, then the entries of original that have no match.
		List mergedList = new Vector();

		/*
		 * For each recipient in the second list
		 */
		for (int i = 0; i < toMerge.size(); i++) {
			Recipient recipient = (Recipient)toMerge.get(i);

			/*
			 * If this recipient is not in the list of all the recipients
			 */
			boolean duplicate = false;

			for (int j = 0; j < original.size(); j++) {
				if (recipient.address.equalsIgnoreCase(((Recipient)original.get(j)).address)) {
					duplicate = true;

					int otherFieldsMaxLength = 0;

					/*
					 * Gets the corresponding recipient
					 */
					Recipient recipient2 = (Recipient)original.get(j);

					/*
					 * Creates a new recipient which is the result of the merge
					 */
					Recipient mergedRecipient = new Recipient();

					/*
					 * Sets the fixed variables
					 */
					mergedRecipient.address = recipient.address;

					/*
					 * Merges the display names
					 */
					if (!recipient.displayName.equalsIgnoreCase(recipient2.displayName)) {
						// When one name is empty, the concatenation gives the other: "" + "Bob" =
						// "Bob".
						if (!"".equals(recipient.displayName) && !"".equals(recipient2.displayName)) {
							/*
							 * Both names are set and differ: the one from the
							 * original list is kept.
							 */
							mergedRecipient.displayName = recipient2.displayName;
						} else {
							mergedRecipient.displayName = recipient.displayName
									+ recipient2.displayName;
						}
					} else {
						mergedRecipient.displayName = recipient2.displayName;
					}

					/*
					 * Defines the max length of the array
					 */
					if (recipient.otherFields != null || recipient2.otherFields != null) {
						if (recipient.otherFields == null) {
							mergedRecipient.otherFields = recipient2.otherFields;
						} else if (recipient2.otherFields == null) {
							mergedRecipient.otherFields = recipient.otherFields;
						} else {
							otherFieldsMaxLength = Math.max(recipient.otherFields.length,
									recipient2.otherFields.length);
						}
					}

					// Fields copied from one side above are kept.
					if (mergedRecipient.otherFields == null)
						mergedRecipient.otherFields = new String[otherFieldsMaxLength];

					/*
					 * Merge the data fields of the recipients
					 */
					for (int k = 0; k < otherFieldsMaxLength; k++) {
						/*
						 * Skips columns 2 and 4, which hold the display name
						 * and the address.
						 */
						if (k != 2 && k != 4) {
							/*
							 * Merges the fields; a column missing from the shorter
							 * row is taken from the longer one.
							 */
							if (k >= recipient.otherFields.length) {
								mergedRecipient.otherFields[k] = recipient2.otherFields[k];
							} else if (k >= recipient2.otherFields.length) {
								mergedRecipient.otherFields[k] = recipient.otherFields[k];
							} else if (!recipient.otherFields[k].equalsIgnoreCase(
									recipient2.otherFields[k])) {
								// Differing non-empty values are joined: "Paris" and "Lyon" give
								// "Paris // Lyon".
								if (!"".equals(recipient.otherFields[k])
										&& !"".equals(recipient2.otherFields[k])) {
									/*
									 * Both values are set and differ: they are
									 * joined.
									 */
									mergedRecipient.otherFields[k] = recipient.otherFields[k]
											+ " // " + recipient2.otherFields[k];
								} else {
									mergedRecipient.otherFields[k] = recipient.otherFields[k]
											+ recipient2.otherFields[k];
								}
							} else {
								mergedRecipient.otherFields[k] = recipient.otherFields[k];
							}
						}
					}

					mergedList.add(mergedRecipient);
					break;
				}
			}

			if (!duplicate) {
				mergedList.add(recipient);
			}
		}

		/*
		 * For each recipient in the first list
		 */
		for (int i = 0; i < original.size(); i++) {
			Recipient recipient = (Recipient)original.get(i);

			/*
			 * If this recipient is not in the list of all the recipients
			 */
			boolean duplicate = false;

			for (int j = 0; j < toMerge.size(); j++) {
				if (recipient.address.equalsIgnoreCase(((Recipient)toMerge.get(j)).address)) {
					duplicate = true;
					break;
				}
			}

			if (!duplicate) {
				mergedList.add(recipient);
			}
		}

		return mergedList;
	}

	/**
	 * Returns a new list; original and toExclude are left unchanged. The result keeps the order of
	 * original.
	 */
	public List exclude(List original, List toExclude) {
		List filteredList = new Vector();

		for (int i = 0; i < original.size(); i++) {
			Recipient recipient = (Recipient)original.get(i);

			boolean isInToExludeList = false;

			for (int j = 0; j < toExclude.size(); j++) {
				Recipient recipientToExclude = (Recipient)toExclude.get(j);

				if (recipient.address.equalsIgnoreCase(recipientToExclude.address)
						|| (!("".equals(recipient.displayName))
						&& recipient.displayName.equalsIgnoreCase(
						recipientToExclude.displayName))) {
					isInToExludeList = true;
					break;
				}
			}

			if (!isInToExludeList) {
				filteredList.add(recipient);
			}
		}

		return filteredList;
	}

	/**
	 * Sorts the recipients list with a RecipientComparator.
	 */
	public void order(List recipients) {
		// Sorts the given list in place.
		Collections.sort(recipients, new RecipientComparator());
	}
}
