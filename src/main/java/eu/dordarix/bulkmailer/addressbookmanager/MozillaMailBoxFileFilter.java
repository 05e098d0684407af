package eu.dordarix.bulkmailer.addressbookmanager;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This class is a filter for mailbox files (all extensions).
 */
public class MozillaMailBoxFileFilter extends FileFilter {
  public MozillaMailBoxFileFilter() {
  }

  /**
   * Accepts every file and directory, since mailbox files have no fixed extension.
   */
  public boolean accept(File f) {
    return true;
  }

  public String getDescription() {
    return "Other (*.*)";
  }

}
