/*
 * Checks AddressListOrganizer's list operations on Recipient lists: removing duplicates, merging,
 * excluding and sorting, with addresses compared without regard to case. Recipients are built
 * directly and compared through their toString. toString shows the name in brackets only when it
 * is non-empty and differs from the address.
 */
package eu.dordarix.bulkmailer.addressbookmanager;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class AddressListOrganizerTest {
	AddressListOrganizer organizer = new AddressListOrganizer();

	private static Recipient recipient(String address, String displayName, String... otherFields) {
		Recipient recipient = new Recipient();
		recipient.address = address;
		recipient.displayName = displayName;
		// With no extra fields, otherFields is null rather than an empty array.
		recipient.otherFields = otherFields.length == 0 ? null : otherFields;
		return recipient;
	}

	/**
	 * A Vector gives a list that can be changed, which order needs.
	 */
	private static List list(Recipient... recipients) {
		return new Vector(Arrays.asList(recipients));
	}

	private static String text(List recipients) {
		return recipients.toString();
	}

	@Test
	public void organizesLists() {
		List unique = organizer.excludeDuplicates(list(recipient("jan@example.org", "jan@example.org"),
				recipient("bob@example.org", "Bob"), recipient("JAN@example.org", "Jan")));
		// Of jan and JAN, the later entry with the name Jan is kept.
		assertEquals("[bob@example.org (Bob), JAN@example.org (Jan)]", text(unique));
		List merged = organizer.merge(unique, list(recipient("kees@example.net", ""), recipient("jan@example.org", "")));
		assertEquals("[kees@example.net, jan@example.org (Jan), bob@example.org (Bob)]", text(merged));
		// BOB matches without regard to case, and the name jan matches Jan. merged keeps its three
		// entries, as the ordering below shows.
		assertEquals("[kees@example.net]", text(organizer.exclude(merged, list(recipient("BOB@example.org", ""), recipient("x@example.org", "jan")))));
		// order sorts in place by address.
		organizer.order(merged);
		assertEquals("[bob@example.org (Bob), jan@example.org (Jan), kees@example.net]", text(merged));
	}

	@Test
	public void mergeJoinsNamesAndOtherFields() {
		List merged = organizer.merge(list(recipient("a@example.org", "Ann", "Ann", "", null, "Paris", null, "x"),
				recipient("b@example.org", "", "Bob", "Smith")),
				list(recipient("A@example.org", "Anna", "ann", "Lee", null, "Lyon", null, ""), recipient("b@example.org", "Bob")));
		Recipient a = (Recipient) merged.get(0);
		assertEquals("Ann", a.displayName);
		// Column by column, the example gives these results. "Ann" against "ann" keeps the second.
		// "" against "Lee" keeps "Lee". "Paris" against "Lyon" joins them as "Lyon // Paris". "x"
		// against "" keeps "x", and null stays null. The display name Ann comes from the first
		// list.
		assertEquals(Arrays.asList("ann", "Lee", null, "Lyon // Paris", null, "x"), Arrays.asList(a.otherFields));
		Recipient b = (Recipient) merged.get(1);
		// The first list's empty name gives way to the second list's Bob.
		assertEquals("Bob", b.displayName);
		// fields of one side only are kept
		assertEquals(Arrays.asList("Bob", "Smith"), Arrays.asList(b.otherFields));
		// a column missing from the shorter row comes from the longer one
		Recipient c = (Recipient) organizer.merge(list(recipient("c@example.org", "C", "Cor", "", null, "", null, "", "notes")),
				list(recipient("c@example.org", "C", "Cor", "Post", null, "", null, ""))).get(0);
		assertEquals(Arrays.asList("Cor", "Post", null, "", null, "", "notes"), Arrays.asList(c.otherFields));
	}
}
