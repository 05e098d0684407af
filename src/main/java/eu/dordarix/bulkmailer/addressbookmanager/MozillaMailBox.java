package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Mozilla maintains a different file for each mailbox (Inbox, Sent, Trash, etc.).<br>
 * This class allows to extract recipients from a Mozilla mailbox file and
 * returns them in a list.
 */
public class MozillaMailBox {
  File file;

  public MozillaMailBox(File file) {
    this.file = file;
  }

  /**
   * Extracts email addresses from the mailbox file based on a rudimentary understanding
   * of the RFC mail format.<br>
   * The result may contain some false positives.
   * @return A <code>List</code> of <code>String</code>
   */
  public List getEmailAddresses() throws IOException {
    // Initial capacity 1000, growing by 10000 slots. Duplicates are kept out by the contains check
    // below, which scans the whole list for every candidate.
    List addresses = new Vector(1000, 10000);
    BufferedReader reader = new BufferedReader(new FileReader(this.file));
    String line;
    int position;
    while ((line = reader.readLine()) != null) {
      // Lowercasing makes every header test case-insensitive, which is why each literal is
      // lowercased too. Extracted addresses therefore come out in lower case.
      line = line.toLowerCase();
      if (line.startsWith("DKIM-Signature: ".toLowerCase())) {
        // Consumes folded continuation lines that start with two spaces. The first other line is
        // not read again: it is lowercased and falls through to the checks below.
        while ((line = reader.readLine()) != null && line.startsWith("  ")) {
        }
        line = (line == null) ? "" : line.toLowerCase();
      }
      // Message-ID, reply, envelope, loop and content-ID lines carry identifiers or routing
      // addresses rather than correspondents, so they are not scanned.
      if (line.startsWith("Message-ID: <".toLowerCase())) {
        // Ignored.
      }
      else if (line.endsWith("Message-ID:".toLowerCase())) { // Sometimes, Message-ID value is on next line.
        // The value line is read here and discarded at the next loop turn, so it is never scanned.
        line = reader.readLine();
      }
      else if (line.indexOf("References:".toLowerCase()) != -1) {
        // Same continuation skipping as for DKIM-Signature, applied to folded References headers.
        while ((line = reader.readLine()) != null && line.startsWith("  ")) {
        }
      }
      else if ( line.indexOf("In-Reply-To: <".toLowerCase())       != -1 ||
                line.indexOf(" with ESMTP id <".toLowerCase())     != -1 ||
                line.indexOf("Return-Path: ".toLowerCase())        != -1 ||
                line.indexOf("(envelope-from <".toLowerCase())     != -1 ||
                line.indexOf("Envelope-to:".toLowerCase())         != -1 ||
                line.startsWith("X-Loop: ".toLowerCase())                ||
                line.startsWith("X_Id: ".toLowerCase())                  ||
                line.startsWith("Content-ID: <".toLowerCase())          ) {
        // Ignored.
      }
      else {
        // Skips encoded lines continued with a trailing '='.
        if (line.endsWith("=")) {
          // A quoted-printable soft line break ends with '='. The whole run is dropped, and so is
          // the first line after it.
          while ((line = reader.readLine()) != null && line.endsWith("=")) {
          }
          continue;
        }
        // Next step: looks for an '@' then find as much letters as possible before and after the '@'.
        int start = 0;
        // start moves past each examined domain, so the same '@' is not examined twice. The local
        // part is only taken from characters at or after start.
        while ((position = line.indexOf('@',start)) != -1) {
          String part1 = "";
          for (int i=position-1;i>=start && ACCEPTED_CHARS_PART_1.indexOf(line.charAt(i)) != -1;i--) {
            part1 = line.charAt(i) + part1;
          }
          String part2 = "";
          for (int i=position+1;i<line.length() && ACCEPTED_CHARS_PART_2.indexOf(line.charAt(i)) != -1;i++) {
            part2 += line.charAt(i);
          }
          // Checks if extraction is likely to be valid.
          if (    part1.length() < 1 ||
                  part1.length() > 64 ||
                  part1.startsWith(".") ||
                  part1.endsWith(".") ||
                  part1.indexOf("..") != -1 ||
                  part1.startsWith("'") ||
                  part2.length() > 255 ||
                  part2.indexOf('.') == -1 ) {
            // Increments for invalid address.
            start = position + part2.length() + 1;
            continue;
          }
          // In quoted-printable text "=3D" encodes '=', and after lowercasing it can leave a "3d"
          // prefix glued to the local part.
          if (part1.startsWith("3d") && line.indexOf("=3d") != -1) {
          // Increments for invalid address.
          start = position + part2.length() + 1;
          continue;
          }
          // Compares against the first occurrence of part1 on the line, so "cid:" must sit
          // directly before it.
          if (line.indexOf("cid:") != -1 && line.indexOf("cid:") == line.indexOf(part1)-4) { // Content-ID
          // Increments for invalid address.
          start = position + part2.length() + 1;
          continue;
          }
          if (line.indexOf("mid:") != -1 && line.indexOf("mid:") == line.indexOf(part1)-4) { // Message-ID
          // Increments for invalid address.
          start = position + part2.length() + 1;
          continue;
          }
          // "ident:" and "cite=\"" are both 6 characters long, hence the offset of 6.
          if (line.indexOf("IDENT:".toLowerCase()) != -1 && line.indexOf("IDENT:".toLowerCase()) == line.indexOf(part1)-6) {
          // Increments for invalid address.
          start = position + part2.length() + 1;
          continue;
          }
          if (line.indexOf("cite=\"".toLowerCase()) != -1 && line.indexOf("cite=\"".toLowerCase()) == line.indexOf(part1)-6) {
          // Increments for invalid address.
          start = position + part2.length() + 1;
          continue;
          }
          // Count number of digits in local-part. Too many digits suggests message ID.
          int digits = 0;
          for (int i=0; i < part1.length(); i++) {
              if (part1.charAt(i) >= '0' && part1.charAt(i) <= '9') {
                  digits++;
              }
          }
          if (digits > 6) {
          // Increments for invalid address.
          start = position + part2.length() + 1;
          continue;
          }
          // Skips local-parts beginning with a digit.
          if (part1.charAt(0) >= '0' && part1.charAt(0) <= '9') {
          start = position + part2.length() + 1;
          continue;
          }
          // Skips truncated email addresses that begin with a '-'.
          if (part1.charAt(0) == '-') {
          start = position + part2.length() + 1;
          continue;
          }
          // Skips truncated email addresses that begin with a '_'.
          if (part1.charAt(0) == '_') {
          start = position + part2.length() + 1;
          continue;
          }
          // Filters addresses without real TLD (Top Level Domain).
          String tld = part2.substring(part2.lastIndexOf('.') + 1, part2.length());
          if (tld.length() < 2) {
          start = position + part2.length() + 1;
          continue; // TLD is less than 2 letters.
          }
          // Filters addresses whose domain before the TLD is too short.
          String dld = part2.substring(0, part2.lastIndexOf('.'));
          if (dld.length() < 2) {
          start = position + part2.length() + 1;
          continue; // Domain before TLD is less than 2 letters.
          }
          // Replaces some domains by their preferred form.
          if ("legacy-org.example".equals(part2)) {
          part2 = "org.example";
          }
          if ("univ-a.example".equals(part2)) {
          part2 = "univ-b.example";
          }
          String address = part1 + "@" + part2;
          // Tested on the whole address, so "unsubscribe" is caught by both tests.
          if (address.indexOf("bounce") != -1) {
          start = position + part2.length() + 1;
          continue;
          }
          if (address.indexOf("subscribe") != -1) {
          start = position + part2.length() + 1;
          continue;
          }
          if (!addresses.contains(address)) {
          addresses.add(address);
          }
          // Increment, valid address.
          start = position + part2.length() + 1;
        }
      }
    }
    reader.close();
    return addresses;
  }

  /**
   * Extracts email addresses from the mailbox file (based on the rudimentary
   * understanding of the RFC mail format). The display name is set to the address.
   * @return A <code>List</code> of <code>Recipient</code>
   */
  public List getRecipients() throws IOException {
    List addresses = getEmailAddresses();
    List recipients = new Vector(addresses.size());
    for (int i=0; i < addresses.size(); i++) {
        Recipient recipient = new Recipient();
        recipient.address = (String)addresses.get(i);
        recipient.displayName = recipient.address;
        recipients.add(recipient);
    }
    return recipients;
  }

  /**
   * Scans every subfolder of one Mail folder and skips trash, .msf index and settings files.
   * Writes one CSV per mailbox, named with the current epoch milliseconds, then one combined CSV
   * without duplicates.
   */
  public static void main(String[] args) {
    try {
      List allAddresses = new Vector();
      File dir = new File("C:/Documents and Settings/sampleuser/Application Data/Mozilla/Profiles/default/gj2fzcs2.slt/Mail/");
      File[] subDirs = dir.listFiles();
      for (int i=0; i < subDirs.length;i++) {
        File[] mailBoxFiles = subDirs[i].listFiles();
        for (int j=0; j < mailBoxFiles.length; j++) {
          if (mailBoxFiles[j].getName().indexOf("Trash") == -1 && mailBoxFiles[j].getName().indexOf(".msf") == -1 && mailBoxFiles[j].getName().indexOf(".html") == -1 && mailBoxFiles[j].getName().indexOf("signature.txt") == -1 && mailBoxFiles[j].getName().indexOf("msgFilterRules.dat") == -1 && mailBoxFiles[j].getName().indexOf("popstate.dat") == -1 && mailBoxFiles[j].getName().indexOf("VendorArchive") == -1) {
            List addresses;
            try {
              addresses = new MozillaMailBox(mailBoxFiles[j]).getEmailAddresses();
            } catch (Exception e) {
                e.printStackTrace(System.err);
                System.err.println("Error in file "+mailBoxFiles[j].getPath()+" ... skip");
                continue;
            }
            PrintWriter out = new PrintWriter(new FileOutputStream("C:/Documents and Settings/sampleuser/Desktop/AddressBooks/ExtractedEmails/"+ Calendar.getInstance().getTime().getTime() + "_" + subDirs[i].getName() + "_" + mailBoxFiles[j].getName() + ".csv"));
            for (int k=0; k < addresses.size(); k++) {
              out.println(addresses.get(k));
            }
            out.close();
            for (int k=0; k < addresses.size(); k++) {
              if (!allAddresses.contains(addresses.get(k))) {
                  allAddresses.add(addresses.get(k));
              }
            }
          }
        }
      }
      PrintWriter out = new PrintWriter(new FileOutputStream("C:/Documents and Settings/sampleuser/Desktop/AddressBooks/ExtractedEmails/"+ Calendar.getInstance().getTime().getTime() + "_" + "All.csv"));
      for (int k=0; k < allAddresses.size(); k++) {
        out.println(allAddresses.get(k));
      }
      out.close();

    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * The local part also allows apostrophes and underscores. The domain allows only letters,
   * digits, '.' and '-', so an '_' ends a domain.
   */
  final String ACCEPTED_CHARS_PART_1 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_'";
  final String ACCEPTED_CHARS_PART_2 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-";
  final String ACCEPTED_CHARS_TLD    = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
}
