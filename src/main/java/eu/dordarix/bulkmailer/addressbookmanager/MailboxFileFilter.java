package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This class is a filter for mailbox files, which have an index file beside them named like
 * them plus ".msf" (for example "Inbox" next to "Inbox.msf").
 */
public class MailboxFileFilter extends FileFilter {
  public MailboxFileFilter() {
  }

  /**
   * Accepts directories, so the chooser can browse into them, and the files that have a ".msf"
   * sibling.
   */
  public boolean accept(File f) {
    if (f != null) {
      if (f.isDirectory()) {
        return true;
      }
      return (new File(f.getPath() + ".msf")).exists();
    }
    return false;
  }

  public String getDescription() {
    return "Mailbox files";
  }

}
