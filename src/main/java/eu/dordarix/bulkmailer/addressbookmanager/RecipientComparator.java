package eu.dordarix.bulkmailer.addressbookmanager;

import java.util.Comparator;

/**
 * Orders Recipient items by e-mail address, then by display name (case-insensitive).
 */
public class RecipientComparator implements Comparator {

        /**
         * Both fields are uppercased, so addresses differing only in case tie and fall back to
         * display name. A null address or displayName throws NullPointerException.
         */
        public int compare(Object rd_a, Object rd_b)
        {
          if (rd_a instanceof Recipient && rd_b instanceof Recipient ) {
            String a_address      = ((Recipient)rd_a).address.toUpperCase();
            String a_display_name = ((Recipient)rd_a).displayName.toUpperCase();
            String b_address      = ((Recipient)rd_b).address.toUpperCase();
            String b_display_name = ((Recipient)rd_b).displayName.toUpperCase();
            if (!a_address.equals(b_address)) // First priority goes to e-mail address field.
              return a_address.compareTo(b_address);
            else
              return a_display_name.compareTo(b_display_name);  // Second priority goes to display name field.
          }
          else {
            throw new ClassCastException("A Recipient object expected.");
          }
        }

}
