package eu.dordarix.bulkmailer.addressbookmanager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Window to load recipients from mailboxes, address books or other files,
 * merge them into or exclude them from a list of recipients, and save that
 * list as a CSV address book.
 */
public class AddressBookManager extends JFrame implements ActionListener {
	private JSplitPane jSplitPane1 = new JSplitPane();

	private JPanel recipientsPanel;

	private JScrollPane jScrollPane1;

	private JList recipientsList;

	private JPanel jPanel2;

	private JButton saveRecipientsButton;

	private JLabel recipientsLabel;

	private JPanel jPanel4;

	private JPanel filePanel;

	private JPanel jPanel11;

	private JButton browseButton;

	private JTextField pathTextField;

	private JButton loadButton;

	private JPanel jPanel12;

	private JPanel jPanel3;

	private JButton excludeButton;

	private JButton mergeButton;

	private JLabel FileRecipientsLabel;

	private JScrollPane jScrollPane3;

	private JList fileList;

	/**
	 * The filtered list of recipients fetched by the last load of files.
	 */
	private List filtered = new Vector();

	/**
	 * The recipients found in the group merging some selected files.
	 */
	private List recipients;

	/**
	 * The last path used by the file chooser dialog.
	 */
	private String path;

	/**
	 * The paths of the files the user want to load.
	 */
	private String[] paths;

	/**
	 * The last file type the user has chosen when he browsed files.
	 */
	private FileFilter selectedFileFilter;

	/**
	 * Builds the window, with the file panel on the left for loading recipients and the final
	 * recipients on the right. The window shows itself at the end of construction.
	 */
	public AddressBookManager() {
		// Adding the split pane
		getContentPane().add(jSplitPane1, BorderLayout.CENTER);

		// Adding the panel displaying the final list of recipients
		recipientsPanel = new JPanel();
		BorderLayout recipientsPanelLayout = new BorderLayout();
		recipientsPanel.setLayout(recipientsPanelLayout);
		// "right" and "left" are the split pane's constraint strings that choose the side of the
		// panel.
		jSplitPane1.add(recipientsPanel, "right");
		recipientsPanel.setBorder(BorderFactory.createTitledBorder(null, "Recipients",
				TitledBorder.LEADING, TitledBorder.TOP));

		// Adding the scroll pane for the final list of recipients
		jScrollPane1 = new JScrollPane();
		recipientsPanel.add(jScrollPane1, BorderLayout.CENTER);

		// Adding the final list of recipients
		ListModel recipientsListModel = new DefaultComboBoxModel();
		recipientsList = new JList();
		jScrollPane1.setViewportView(recipientsList);
		recipientsList.setModel(recipientsListModel);

		// Adding the panel with the save button and the final recipients
		// counter
		jPanel2 = new JPanel();
		BorderLayout jPanel2Layout = new BorderLayout();
		jPanel2.setLayout(jPanel2Layout);
		recipientsPanel.add(jPanel2, BorderLayout.SOUTH);

		// Adding the save button
		saveRecipientsButton = new JButton();
		jPanel2.add(saveRecipientsButton, BorderLayout.EAST);
		saveRecipientsButton.setText("Save as ...");
		saveRecipientsButton.addActionListener(this);

		// Adding the recipients counter
		recipientsLabel = new JLabel();
		jPanel2.add(recipientsLabel, BorderLayout.WEST);
		recipientsLabel.setText("0 recipients");

		// Adding a filler panel between the counter and the save button
		jPanel4 = new JPanel();
		jPanel2.add(jPanel4, BorderLayout.CENTER);

		// Adding the panel with the load button and the list of recipients from
		// the file
		filePanel = new JPanel();
		jSplitPane1.add(filePanel, "left");
		BorderLayout filePanelLayout = new BorderLayout();
		filePanel.setLayout(filePanelLayout);
		filePanel.setBorder(BorderFactory.createTitledBorder("File"));

		// Adding the panel with the browse button, path label and the load
		// button
		jPanel11 = new JPanel();
		BoxLayout jPanel11Layout = new BoxLayout(jPanel11, BoxLayout.X_AXIS);
		jPanel11.setLayout(jPanel11Layout);
		filePanel.add(jPanel11, BorderLayout.NORTH);

		// Adding the browse button
		browseButton = new JButton();
		jPanel11.add(browseButton);
		browseButton.setText("Browse ...");
		browseButton.addActionListener(this);

		// Adding the path text field
		pathTextField = new JTextField();
		jPanel11.add(pathTextField);
		pathTextField.setText("");

		// Adding the load button
		loadButton = new JButton();
		jPanel11.add(loadButton);
		loadButton.setText("Load");
		loadButton.addActionListener(this);

		// Adding the panel with the merge button, the exclude button and the
		// number of recipients of the file
		jPanel12 = new JPanel();
		BorderLayout jPanel12Layout = new BorderLayout();
		jPanel12.setLayout(jPanel12Layout);
		filePanel.add(jPanel12, BorderLayout.SOUTH);
		{
			jPanel3 = new JPanel();
			BoxLayout jPanel3Layout = new BoxLayout(jPanel3, BoxLayout.X_AXIS);
			jPanel3.setLayout(jPanel3Layout);
			jPanel12.add(jPanel3, BorderLayout.EAST);
		}
		{
			excludeButton = new JButton();
			jPanel3.add(excludeButton);
			excludeButton.setText("Exclude >");
			excludeButton.addActionListener(this);
		}
		{
			mergeButton = new JButton();
			jPanel3.add(mergeButton);
			mergeButton.setText("Merge >");
			mergeButton.addActionListener(this);
		}
		{
			FileRecipientsLabel = new JLabel();
			jPanel12.add(FileRecipientsLabel, BorderLayout.WEST);
			FileRecipientsLabel.setText("0 recipients");
		}
		{
			jScrollPane3 = new JScrollPane();
			filePanel.add(jScrollPane3, BorderLayout.CENTER);
			{
				ListModel fileListModel = new DefaultComboBoxModel();
				fileList = new JList();
				jScrollPane3.setViewportView(fileList);
				fileList.setModel(fileListModel);
			}
		}

		this.setSize(650, 300);
		this.setTitle("AddressBookManager");
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setFocusable(false);
		this.setVisible(true);
	}

	/**
	 * Loads every entry of paths into filtered, without duplicate addresses. Nothing happens while
	 * the text field is empty. A file that fails shows an error dialog, and the loop goes on with
	 * the next file.
	 */
	public void load() {
		if (!("".equals(pathTextField.getText()))) {
			// Until a file of this load is read, filtered still holds the previous load.
			List previous = filtered;
			for (int i = 0; i < paths.length; i++) {
				try {
				    List temp;
                    /*
                     * Opening the file if it is a mbox file or an msf file
                     */
                    if (selectedFileFilter instanceof MozillaMailBoxFileFilter) {
                        MozillaMailBox mailbox = new MozillaMailBox(
                                new File(paths[i]));

                        temp = mailbox.getRecipients();
                    }

				    /*
					 * Opening the file if it is an address book CSV file
					 */
					else if (paths[i].endsWith(".csv")) {
						MozillaAddressBook ab = new MozillaAddressBook(new File(paths[i]));

						temp = ab.recipients;
					} else {
						/*
						 * If we are here, the file is not a mbox or an address
						 * book, it is not a mbox file if the msf file does not
						 * exist.
						 */
						if ((new File(paths[i] + ".msf")).exists()) {
							// A file with a sibling ".msf" file, for example "Inbox" next to
							// "Inbox.msf", is read as a mailbox.
							MailboxFile inbox = new MailboxFile(new File(paths[i]));

							temp = inbox.toRecipientList();
						} else {
							/*
							 * If we are here, the file is not a mbox, it may be
							 * a binary file with addresses inside
							 */

							BulkAddressFile file = new BulkAddressFile(new File(paths[i]));

							// Any other file is scanned for addresses anywhere in its text.
							temp = file.toRecipientList();
						}
					}

					/*
					 * Creating a address list organizer to manage the list of
					 * fetched recipient
					 */
					AddressListOrganizer organizer = new AddressListOrganizer();
					// The first file that is read replaces filtered, so each load starts a new list.
					// The following files are merged into it.
					if (filtered == previous) {
						/*
						 * First initializing the list of fetched recipients
						 */
						filtered = organizer.excludeDuplicates(temp);
					} else {
						/*
						 * Adding fetched recipients in the final list
						 */
						filtered = organizer.merge(filtered, organizer.excludeDuplicates(temp));
					}

					/*
					 * Putting them in the GUI
					 */
					fileList.setListData(new Vector(filtered));
					// The list and the counter refresh after every file, so they show partial
					// results while later files are still loading.
					FileRecipientsLabel.setText(filtered.size() + " recipients");
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, e.getClass().getName() + ": "
							+ e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	public static void main(String[] args) {
		new AddressBookManager();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		/*
		 * If save button has been pressed
		 */
		if (event.getSource() == saveRecipientsButton) {
			// Saving does nothing until a merge has created the final recipients.
			if (recipients != null) {
				/*
				 * Open the save dialog
				 */
				JFileChooser chooser = new JFileChooser(path);
				chooser.setFileFilter(new CsvFileFilter());
				chooser.setSelectedFile(new File("finalAddressBook.csv"));

				/*
				 * If the user choice is good
				 */
				int returnVal = chooser.showSaveDialog(this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					try {
						// The chosen path is remembered so the next file chooser opens there.
						path = chooser.getSelectedFile().getPath();

						/*
						 * Create a CSV file from the final recipients
						 */
						MozillaAddressBook finalRecipients = new MozillaAddressBook(
								recipients);
						// ".csv" is appended unless the name ends exactly in ".csv". For example
						// "list" becomes "list.csv" and "list.CSV" becomes "list.CSV.csv".
						if (!chooser.getSelectedFile().getName().endsWith(".csv")) {
							finalRecipients
									.toFile(new File(chooser.getSelectedFile().getPath() + ".csv"));
						} else {
							finalRecipients.toFile(chooser.getSelectedFile());
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
						JOptionPane.showMessageDialog(this, "Erreur", "Erreur",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		} else if (event.getSource() == browseButton) {
			/*
			 * Opening the FileChooser
			 */
			JFileChooser chooser = new JFileChooser(path);
			chooser.setMultiSelectionEnabled(true);
			chooser.setFileHidingEnabled(false);
			chooser.setFileFilter(new MailboxFileFilter());
			chooser.setFileFilter(new CsvFileFilter());
			// The last filter set is the one selected when the dialog opens.
			chooser.setFileFilter(new MozillaMailBoxFileFilter());

			/*
			 * If the user choice is good
			 */
			int returnVal = chooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// Remembered so that load can tell whether to read the files as mailboxes.
				selectedFileFilter = chooser.getFileFilter();

				path = chooser.getSelectedFile().getPath();

				File[] files = chooser.getSelectedFiles();

				paths = new String[files.length];

				// With several files, the paths are joined in the text field with " || " so that
				// the Load button can split them again. The trailing 4-character separator is then
				// cut: "a || b || " becomes "a || b".
				if (files.length != 1) {
					pathTextField.setText("");

					for (int i = 0; i < files.length; i++) {
						paths[i] = files[i].getPath();

						pathTextField.setText(pathTextField.getText() + paths[i] + " || ");
					}

					pathTextField.setText(pathTextField.getText().substring(0,
							pathTextField.getText().length() - 4));

					// Browsing loads the chosen files right away, without pressing Load.
					load();
				} else {
					paths[0] = files[0].getPath();

					pathTextField.setText(paths[0]);

					load();
				}
			}
		} else if (event.getSource() == loadButton) {
			/*
			 * If the text field holds several paths separated by " || "
			 */
			if (pathTextField.getText().indexOf(" || ") != -1) {
				// The separators are counted first to size the array, then the text is split. "a
				// || b || c" gives 3 paths. A path that itself contains " || " is split as well.
				String rest = pathTextField.getText();

				int pathsLength = 1;

				while (rest.indexOf(" || ") != -1) {
					rest = rest.substring(rest.indexOf(" || ") + 4);

					pathsLength++;
				}

				paths = new String[pathsLength];

				rest = pathTextField.getText();

				// The last piece has no separator after it and is taken whole.
				for (int i = 0; i < pathsLength; i++) {
					if (rest.indexOf(" || ") == -1) {
						paths[i] = rest;
					} else {
						paths[i] = rest.substring(0, rest.indexOf(" || "));

						rest = rest.substring(rest.indexOf(" || ") + 4);
					}
				}
			} else {
				// The text field holds a single path
				paths = new String[] { pathTextField.getText() };
			}

			// paths is always assigned before this call.
			load();
		} else if (event.getSource() == mergeButton) {
			if (fileList != null) {
				/*
				 * Initializing the list of recipients
				 */
				if (recipients == null) {
					recipients = new Vector();
				}

				// The first merge takes the loaded list itself, not a copy.
				if (recipients.isEmpty()) {
					recipients = filtered;
				} else {
					/*
					 * Merging the filtered list of recipients with the
					 * recipients list
					 */
					AddressListOrganizer organizer = new AddressListOrganizer();

					// filtered is passed as the original list, so where both lists hold the same
					// address, the display name from the loaded file wins. The current recipients
					// come first in the result.
					recipients = organizer.merge(filtered, recipients);
				}

				/*
				 * Putting the list in the GUI
				 */
				recipientsList.setListData(new Vector(recipients));
				recipientsLabel.setText(recipients.size() + " recipients");
			}
		} else if (event.getSource() == excludeButton) {
			if (fileList != null) {
				if (recipients != null) {
					/*
					 * Removing the filtered recipients from the recipients
					 * list
					 */
					AddressListOrganizer organizer = new AddressListOrganizer();

					// Removes every recipient matching the loaded list by address, or by a
					// non-empty display name, ignoring case.
					recipients = organizer.exclude(recipients, filtered);

					/*
					 * Putting the list in the GUI
					 */
					recipientsList.setListData(new Vector(recipients));
					recipientsLabel.setText(recipients.size() + " recipients");
				}
			}
		}
	}
}
