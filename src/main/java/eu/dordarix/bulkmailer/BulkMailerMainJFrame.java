/*
 * Builds a Swing window that assembles an HTML newsletter and sends it with Apache Commons Email
 * to a loaded recipient list. It also has a command-line path that mails one HTML file to one
 * address without showing the window. main first sends standard output and error to a log file.
 * The constructor then builds every component in initGUI and only afterwards loads SMTP and sender
 * settings from a properties file in the working directory. The send methods read those settings,
 * the subject field and the body areas, embed local images referenced by the HTML as inline parts,
 * and write progress to the out stream. A separate merge step fills an item template from event
 * blocks in a text file and writes index.html, which a button then loads into the HTML tab.
 */
package eu.dordarix.bulkmailer;

import eu.dordarix.bulkmailer.addressbookmanager.AddressBookManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 * The frame holds the state the buttons act on: the recipient list, the loaded settings, the last
 * file picked in any chooser, and the subject and body fields that are read at send time.
 */
public class BulkMailerMainJFrame extends javax.swing.JFrame 
{
	/**
	 * Progress log for sending. The constructor sets it to System.out after main's redirect, so it
	 * writes into the log file when that redirect worked.
	 */
	PrintStream out;
    /** A FileFilter for selecting *.eml and other files. */
    public class ExtensionFileFilter extends FileFilter {
		
        /**
         * Returned unchanged by getDescription; the chooser shows it in its filter list.
         */
        private String mDescription = "";
        /**
         * Holds extensions in lower case. addExtension lowercases on insert and getExtension
         * lowercases the file's suffix, so "Notes.TXT" matches a filter built with "txt".
         */
        private HashSet mExtensions = new HashSet();


        /**
         * Tests if a file should be shown in the dialog box.
         * @param f the File that is checked if it may be shown.
         * @return true if the file may be shown, false otherwise.
         */
        public boolean accept(File f) {
            // A null file is rejected instead of raising an exception.
            if (f != null) {
                // Directories pass whatever their extension, so the user can still move into
                // folders.
                if (f.isDirectory()) {
                    return true;
                }
                String extension = getExtension(f);
                // Accepted only when the lowercased suffix is one of the registered extensions; a
                // file with no usable suffix is hidden.
                if (extension != null && mExtensions.contains(extension)) {
                    return true;
                };
            }
            return false;
        }


        /**
         * Returns a description of the file filter.
         * @return a description like "*.txt"
         */
        public String getDescription() {
            return mDescription;
        }


        /**
         * Sets a description for the file filter. Default is no description.
         * @param description a description like "Text file"
         */
        public void setDescription(String description) {
            mDescription = description;
            return;
        }


        /**
         * Add a file extension filter.
         */
        public void addExtension(String ext) {
            mExtensions.add(ext.toLowerCase());
            return;
        }


        /**
         * Returns the text after the last dot, lowercased, or null when there is none. A dot at
         * index 0, as in ".profile", or a dot as the last character, as in "draft.", gives null,
         * so such names match no filter; "a.b.HTML" gives "html".
         */
        private String getExtension(File f) {
            if (f != null) {
                String filename = f.getName();
                int i = filename.lastIndexOf('.');
                if ((i > 0) && (i < filename.length() - 1)) {
                    return filename.substring(i + 1).toLowerCase();
                };
            }
            return null;
        }
        

        /** Constructs the FileFilter object. */
        public ExtensionFileFilter() {
            return;
        }


        /**
         * Each of these constructors adds its extensions through addExtension, so they are
         * lowercased like any other.
         */
        public ExtensionFileFilter(String extension, String description) {
            addExtension(extension);
            mDescription = description;
            return;
        }


        public ExtensionFileFilter(String extension, String extension2, String description) {
            addExtension(extension);
            addExtension(extension2);
            mDescription = description;
            return;
        }


        public ExtensionFileFilter(String[] extensions, String description) {
            for (int i = 0; i < extensions.length; i++) {
                addExtension(extensions [i]);
            }
            mDescription = description;
            return;
        }


    } // ExtensionFileFilter
    /**
     * One filter instance per kind, kept in fields, because the import methods compare the
     * chooser's current filter against these by identity.
     */
    private final ExtensionFileFilter emlFileFilter =
        new ExtensionFileFilter("eml", "E-mail file (*.eml)");
	private final ExtensionFileFilter mozillaCsvFileFilter =
            new ExtensionFileFilter("csv", "Exported Mozilla addressbook (*.csv)");
	private final ExtensionFileFilter txtFileFilter =
			new ExtensionFileFilter("txt", "Text file (*.txt)");
	private final ExtensionFileFilter htmlFileFilter =
		new ExtensionFileFilter("htm", "html", "HTML file (*.htm, *.html)");


	/**
	 * Replaces System.out and System.err with one stream that writes lastresult.txt in the working
	 * directory, overwriting the previous run's log. The two progress lines printed here still go
	 * to the original console. If the file cannot be opened, the stack trace also goes there and
	 * both streams are left as they were.
	 */
	private static void redirectConsole(){
		//zet system.out en system.err naar een bestand
		PrintStream stdout = null;
		try
		{
			System.out.println("Redirect console: get location");
			String outputFilename = "lastresult.txt";
			System.out.println("Redirect console: create new file: "+outputFilename);
			stdout = new PrintStream(new FileOutputStream(outputFilename));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Without a log file the console stays as it is.
		if (stdout == null) return;
		System.setErr(stdout);
		System.setOut(stdout);
		
	}

	/**
	 * With no arguments the window opens. With exactly two, the first is an HTML file path and the
	 * second a recipient address, and a mail is sent without showing the window. Any other
	 * argument count does nothing after the console redirect.
	 */
	public static void main(String[] args) {
        redirectConsole();
		if (args.length==0) 
		{
			BulkMailerMainJFrame inst = new BulkMailerMainJFrame();
			inst.setVisible(true);
		}
        if (args.length==2) 
        {
        	String htmlFile = args[0];
        	String email = args[1];
            //mail maken
        	BulkMailerMainJFrame inst = new BulkMailerMainJFrame();
            // The frame is still constructed in this mode because sendMailNew reads the settings
            // and the subject field, and the constructor fills both.
            inst.mailNow(htmlFile, email);
            // pack() in initGUI made the hidden frame displayable; disposing it lets the command end.
            inst.dispose();
            
        }
	}
	
	/**
	 * Order matters here. The look and feel is set before any component exists, out is captured
	 * after main's redirect, and the recipient list and starting folder are set before initGUI
	 * uses them.
	 */
	public BulkMailerMainJFrame() 
	{
		super();
		
		try{
			javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}
		out=System.out;
		CONFIG_FILE_NAME = "BulkMailer_config.properties";
		// Initial capacity 100, growing by 1000 elements at a time. Importing recipients replaces
		// this list with the address book's own list.
		recipients=new Vector(100,1000);
		// Starting folder and selection for all three file choosers, updated whenever one of them
		// is confirmed.
		commonJFileChooserSelectedFile=new File(System.getProperty("user.dir"));
		// initGUI must run before the config is read, because it creates testAddressTextField.
		// The configured test address then replaces the default typed in there.
		initGUI();
		// When the file is missing, the error dialog appears, in command-line mode too, and config
		// stays empty. Every later getProperty then returns null, and the optional mail settings
		// are skipped.
		config = new java.util.Properties();
		File configFile = new File(System.getProperty("user.dir")+System.getProperty("file.separator")+CONFIG_FILE_NAME);
		try 
		{
		 	config.load(new java.io.FileInputStream(configFile));
		 	// A missing test.address key passes null, which clears the field's default text.
		 	testAddressTextField.setText(config.getProperty("test.address"));
		} 
		catch (Exception e) 
		{
			e.printStackTrace(System.err);
			JOptionPane.showMessageDialog(BulkMailerMainJFrame.this, e.getClass().getName()+": "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Reads a whole file as text and ends every line with "\n" whatever the original line endings
	 * were, so "a\r\nb" comes back as "a\nb\n". If the file cannot be opened, the empty string is
	 * returned; a read error partway through returns the lines read so far.
	 */
	private String loadFile(String filename)
	{
		String result="";
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(filename)));
			String line = null; //not declared within while loop
			while (( line = reader.readLine()) != null){
				result = result+line+"\n";
			}
			reader.close();
			
		} catch (Exception e) {
		}
		return result;
	}
	

	/**
	 * Writes data to filename, replacing any existing content. The local writer named out hides
	 * the frame's out field inside this method, and failures are reported on System.err only.
	 */
	private void saveFile(String filename, String data)
	{
		try{
			// Create file 
			FileWriter fstream = new FileWriter(filename);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(data);
			out.close();
			}catch (Exception e){//Catch exception if any
			  System.err.println("Error: " + e.getMessage());
			}

	}
	
	
	
	/**
	 * Turns one event block into one filled copy of itemTemplate appended to buffer. The block is
	 * scanned line by line for six prefixes: date:, event:, afterparty:, reservation:, phppage:
	 * and opening:. The value is the rest of the line as written, leading spaces included, and a
	 * repeated key keeps its last value.
	 */
	private void addItem(String item, StringBuffer buffer, String itemTemplate)
	{
		String result=itemTemplate;
//		evenement
		String[] lines=item.split("\n");
		boolean hasDate=false;
		boolean hasEvent=false;
		boolean hasAfterparty=false;
		boolean hasOpening=false;
		boolean hasReservation=false;
		boolean hasPhppage=false;
		String date="";
		String event="";
		String afterparty="";
		String opening="";
		String reservation="";
		String phppage="";
		for (String line : lines)
		{
			if (line.startsWith("date:"))
			{
				hasDate=true;
				date=line.substring("date:".length());
			}
			if (line.startsWith("event:"))
			{
				hasEvent=true;
				event=line.substring("event:".length());
			}
			if (line.startsWith("afterparty:"))
			{
				hasAfterparty=true;
				afterparty=line.substring("afterparty:".length());
			}
			if (line.startsWith("reservation:"))
			{
				hasReservation=true;
				reservation=line.substring("reservation:".length());
			}
			if (line.startsWith("phppage:"))
			{
				hasPhppage=true;
				phppage=line.substring("phppage:".length());
			}
			if (line.startsWith("opening:"))
			{
				hasOpening=true;
				opening=line.substring("opening:".length());
			}
			
		
		}
		// All six keys must be present, even with empty values. A block missing any of them, such
		// as text before the first separator, adds nothing to buffer.
		if ((hasDate&hasEvent&hasAfterparty&hasOpening&hasReservation&hasPhppage)) 
		{
			String reservationText="";
			// Reservation is switched on by "yes" in any case and with surrounding spaces, which
			// inserts a fixed contact link; any other value leaves the placeholder empty.
			if (reservation.trim().toUpperCase().equals("YES")) reservationText="<a href=mailto:info@venue.example><font color=e3ad00>info@venue.example</font></a>";
			// replace inserts the values literally, '$' and '\' included.
			result=result.replace("-DATE-", date);
			result=result.replace("-EVENT-", event);
			result=result.replace("-AFTERPARTY-", afterparty);
			result=result.replace("-OPENING-", opening);
			// A non-blank page name becomes a query string, so "phppage:agenda" yields
			// "?page=agenda.php", and a blank one leaves the placeholder empty. The test trims but
			// the inserted name is untrimmed, so "phppage: agenda" yields "?page= agenda.php".
			if(!(phppage.trim().length()==0)) phppage="?page="+phppage+".php";
			result=result.replace("-PHPPAGE-", phppage);
			result=result.replace("-RESERVATION-", reservationText);
			buffer.append(result);
		} 
	}
		
	/**
	 * Rebuilds index.html from fixed files: the pre part, then one filled item per event block of
	 * merge.txt, then the post part. A missing input file reads as empty text, so the output holds
	 * only whatever files exist.
	 */
	private void merge()
	{
		String preIndex  = loadFile("C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\index-pre.html");
		String postIndex = loadFile("C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\index-post.html");
		String item      = loadFile("C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\index-item.html");
		String mergeFile = loadFile("C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\merge.txt");
		StringBuffer indexBuffer=new StringBuffer();
		indexBuffer.append(preIndex);
		
		//evenement
		String[] parts=mergeFile.split("NEWEVENT");
		// merge.txt is cut at each literal NEWEVENT. "A NEWEVENT B NEWEVENT C" gives the parts "A
		// ", " B " and " C", each tried in turn, so items keep the file's order.
		for (String part : parts)
		{
			addItem(part, indexBuffer, item);
		}
		indexBuffer.append(postIndex);
		// The result overwrites the index.html that the load button reads and that sendMail uses
		// as its image base.
		saveFile("C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\index.html", indexBuffer.toString());
		
	}
	
	
	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		// Lays out a fixed-position button column on the west and the recipient, subject, body,
		// test and send sections on the east. Several buttons launch external programs with fixed
		// paths. Any exception during construction is printed and leaves the frame partly built.
		try {
			this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			BorderLayout thisLayout = new BorderLayout();
			
			{
				mainPanel = new JPanel();
				mainPanel.setLayout(thisLayout);
				{
					buttonPanel = new JPanel();
					buttonPanel.setPreferredSize(new java.awt.Dimension(200, 10));
					getContentPane().setLayout(new BorderLayout());
					getContentPane().add(mainPanel, BorderLayout.EAST);
					getContentPane().add(buttonPanel, BorderLayout.WEST);
					// With a null layout, each button's position comes from its setBounds call, so
					// the y values decide the order on screen, not the order of add.
					buttonPanel.setLayout(null);
					{
						btnNewButton_1 = new JButton();
						buttonPanel.add(btnNewButton_1);
						btnNewButton_1.setText("Open adressen");			
						btnNewButton_1.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								try{
									String cmd[] = new String[2];
									cmd[0] = "C:\\Program Files (x86)\\TextPad 4\\TextPad.exe";
									cmd[1] = "C:\\source\\eclipse\\java\\eventmailer\\data\\adressen\\adressen.csv";
									// Passing an array runs the program with the file as a single
									// argument and no shell, so the spaces in the program path
									// need no quoting. A failure to start the program is ignored.
									Runtime.getRuntime().exec(cmd);
								}catch(Exception e)
								{
								}
							}
						});			
						btnNewButton_1.setBounds(5, 5, 185, 23);
					}
					{
						btnNewButton = new JButton();
						buttonPanel.add(btnNewButton);
						btnNewButton.setText("Open merge file");
						btnNewButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								try{
									String cmd[] = new String[2];
									cmd[0] = "C:\\Program Files (x86)\\TextPad 4\\TextPad.exe";
									cmd[1] = "C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\merge.txt";
									Runtime.getRuntime().exec(cmd);
								}catch(Exception e)
								{
								}
							}
						});					
						btnNewButton.setBounds(5, 176, 185, 23);
					}
					{
						btnNewButton_3 = new JButton();
						buttonPanel.add(btnNewButton_3);
						btnNewButton_3.setText("Merge to index.html");
						btnNewButton_3.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								merge();
							}
						});	
						btnNewButton_3.setBounds(5, 210, 185, 23);
					}
					{
						btnNewButton_2 = new JButton();
						buttonPanel.add(btnNewButton_2);
						btnNewButton_2.setText("Laad adressen");
						btnNewButton_2.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								try
								{
									MozillaAddressBook mab = new MozillaAddressBook(new File("C:\\source\\eclipse\\java\\eventmailer\\data\\adressen\\adressen.csv"));
									// Loads the fixed address CSV and replaces the current
									// recipients, as importRecipients does for a chosen file. An
									// exception from reading leaves the list unchanged.
									recipients = mab.recipients;
									updateRecipientList();
								}
								catch(Exception e)
								{
									
								}
							}
						});
						btnNewButton_2.setBounds(5, 39, 185, 23);
					}
					{
						btnNewButton_4 = new JButton();
						buttonPanel.add(btnNewButton_4);
						btnNewButton_4.setText("Laad index.html");
						btnNewButton_4.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								try
								{
									String line;
									String fileContent="";
									// Reads index.html line by line into the HTML tab. With that
									// tab non-blank, sendMail produces an HTML mail.
									BufferedReader reader = new BufferedReader(new FileReader(new File("C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\index.html")));
									while (( line = reader.readLine()) != null){
										fileContent=fileContent+line+"\n";
									}
									reader.close();
									htmlBodyTextArea.setText(fileContent);
								}
								catch(Exception e)
								{
								}
							}
						});					
						btnNewButton_4.setBounds(5, 338, 185, 23);
					}
					{
						btnNewButton_5 = new JButton();
						buttonPanel.add(btnNewButton_5);
						btnNewButton_5.setText("Send test email");
						btnNewButton_5.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								// Same action as the "Send test e-mail" button in the Test
								// section.
								sendTestMail();
							}
						});
						btnNewButton_5.setBounds(5, 372, 185, 23);
					}
					{
						btnSendNaarIedereen = new JButton();
						buttonPanel.add(btnSendNaarIedereen);
						btnSendNaarIedereen.setText("Send naar iedereen");
						btnSendNaarIedereen.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								// Same action as the Send button. The whole send loop, pauses
								// included, runs inside this listener on the event dispatch
								// thread.
								sendToAll();
							}
						});
						btnSendNaarIedereen.setBounds(5, 450, 185, 23);
					}
					{
						JButton btnNewButton_6 = new JButton();
						buttonPanel.add(btnNewButton_6);
						btnNewButton_6.setText("Open in browser");
						btnNewButton_6.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								try{
									String cmd[] = new String[2];
									cmd[0] = "C:\\Program Files (x86)\\Mozilla Firefox\\firefox.exe";
									cmd[1] = "C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\index.html";
									Runtime.getRuntime().exec(cmd);
								}catch(Exception e)
								{
								}
							}
						});
						btnNewButton_6.setBounds(5, 244, 185, 23);
					}
					{
						JButton btnNewButton_7 = new JButton();
						buttonPanel.add(btnNewButton_7);
						btnNewButton_7.setText("Open venue site");
						btnNewButton_7.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								try{
									String cmd[] = new String[2];
									cmd[0] = "C:\\Program Files (x86)\\Mozilla Firefox\\firefox.exe";
									cmd[1] = "http://www.venue.example/site/";
									Runtime.getRuntime().exec(cmd);
								}catch(Exception e)
								{
								}
							}
						});
						btnNewButton_7.setBounds(5, 142, 185, 23);
					}
				}
			}
			{
				this.setTitle("BulkMailer");
				{
					jPanel1 = new JPanel();
					BorderLayout jPanel1Layout = new BorderLayout();
					jPanel1.setLayout(jPanel1Layout);
					mainPanel.add(jPanel1, BorderLayout.NORTH);
					jPanel1.setBorder(BorderFactory.createTitledBorder("Recipients"));
					{
						jPanel6 = new JPanel();
						BorderLayout jPanel6Layout = new BorderLayout();
						jPanel6.setLayout(jPanel6Layout);
						jPanel1.add(jPanel6, BorderLayout.EAST);
						jPanel6.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
						{
							jButton1 = new JButton();
							jPanel6.add(jButton1, BorderLayout.NORTH);
							jButton1.setText("Import");
							jButton1.addActionListener(new java.awt.event.ActionListener() {
								public void actionPerformed(java.awt.event.ActionEvent evt) {
									importRecipients();
								}
							});
						}
						{
							jPanel7 = new JPanel();
							BorderLayout jPanel7Layout = new BorderLayout();
							jPanel7.setLayout(jPanel7Layout);
							jPanel6.add(jPanel7, BorderLayout.CENTER);
							{
								jButton2 = new JButton();
								jPanel7.add(jButton2, BorderLayout.NORTH);
								jButton2.setText("Remove");
								jButton2.addActionListener(new java.awt.event.ActionListener() {
									public void actionPerformed(java.awt.event.ActionEvent evt) {
										// Removes from the highest selected index down, because
										// each remove shifts later elements left: with indices 1
										// and 3 selected, removing 1 first would move the old
										// element 3 to index 2. List rows match recipients by
										// position, because updateRecipientList adds one row per
										// recipient in order.
										int removeIndices[] = recipientsList.getSelectedIndices();
										for (int i=removeIndices.length-1; i>=0; i--) {
											recipients.remove(removeIndices[i]);
											updateRecipientList();
										};
									}
								});
							}
							{
								jButton7 = new JButton();
								jPanel7.add(jButton7, BorderLayout.SOUTH);
								jButton7.setText("Manager");
								jButton7.addActionListener(new java.awt.event.ActionListener() {
									public void actionPerformed(java.awt.event.ActionEvent evt) {
										// The created manager is not kept, and nothing in this
										// frame reads from it.
										new AddressBookManager();
									}
								});
							}
						}
					}
					{
						jScrollPane1 = new JScrollPane();
						jPanel1.add(jScrollPane1, BorderLayout.CENTER);
						// The list starts with an empty model, and updateRecipientList replaces
						// its data on every change.
						ListModel recipientsListModel = 
							new DefaultComboBoxModel();
						recipientsList = new JList();
						jScrollPane1.setViewportView(recipientsList);
						recipientsList.setModel(recipientsListModel);
						recipientsList.setSize(309, 104);
						recipientsList.setBorder(new LineBorder(new java.awt.Color(0,0,0), 1, false));
					}
				}
				{
					jPanel8 = new JPanel();
					mainPanel.add(jPanel8, BorderLayout.CENTER);
					BorderLayout jPanel8Layout = new BorderLayout();
					jPanel8.setLayout(jPanel8Layout);
					{
						jPanel3 = new JPanel();
						jPanel8.add(jPanel3, BorderLayout.NORTH);
						BorderLayout jPanel3Layout = new BorderLayout();
						jPanel3.setLayout(jPanel3Layout);
						jPanel3.setBorder(BorderFactory.createTitledBorder("Subject"));
						{
							subjectTextField = new JTextField();
							jPanel3.add(subjectTextField, BorderLayout.CENTER);
							subjectTextField.setText("Venue Agenda");
						}
					}
					{
						jPanel2 = new JPanel();
						jPanel8.add(jPanel2, BorderLayout.CENTER);
						BorderLayout jPanel2Layout = new BorderLayout();
						jPanel2.setLayout(jPanel2Layout);
						jPanel2.setBorder(BorderFactory.createTitledBorder("Body (Text)"));
						{
							jTabbedPane1 = new JTabbedPane();
							jPanel2.add(jTabbedPane1, BorderLayout.CENTER);
							{
								jPanel11 = new JPanel();
								jTabbedPane1.addTab("Text", null, jPanel11, null);
								BorderLayout jPanel11Layout = new BorderLayout();
								jPanel11.setLayout(jPanel11Layout);
								{
									jPanel10 = new JPanel();
									jPanel11.add(jPanel10, BorderLayout.EAST);
									BorderLayout jPanel10Layout = new BorderLayout();
									jPanel10.setLayout(jPanel10Layout);
									jPanel10.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
									{
										jButton5 = new JButton();
										jPanel10.add(jButton5, BorderLayout.NORTH);
										jButton5.setText("Import");
										jButton5.addActionListener(new java.awt.event.ActionListener() {
											public void actionPerformed(java.awt.event.ActionEvent evt) {
												importBodyText();
											}
										});
									}
								}
								{
									jScrollPane2 = new JScrollPane();
									jPanel11.add(jScrollPane2);
									{
										textBodyTextArea = new JTextArea();
										jScrollPane2.setViewportView(textBodyTextArea);
										textBodyTextArea.setText("Venue Agenda");
										textBodyTextArea.setBorder(new LineBorder(new java.awt.Color(0,0,0), 1, true));
									}
								
								}
								
							}
							{
								jPanel9 = new JPanel();
								BorderLayout jPanel9Layout = new BorderLayout();
								jPanel9.setLayout(jPanel9Layout);
								jTabbedPane1.addTab("HTML", null, jPanel9, null);
								jPanel9.setPreferredSize(new java.awt.Dimension(377, 125));
								{
									jScrollPane3 = new JScrollPane();
									jPanel9.add(jScrollPane3, BorderLayout.CENTER);
									{
										htmlBodyTextArea = new JTextArea();
										jScrollPane3.setViewportView(htmlBodyTextArea);
										htmlBodyTextArea.setText("");
									}
								}
								{
									jPanel12 = new JPanel();
									BorderLayout jPanel12Layout = new BorderLayout();
									jPanel12.setLayout(jPanel12Layout);
									jPanel9.add(jPanel12, BorderLayout.EAST);
									jPanel12.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
									{
										jButton6 = new JButton();
										jPanel12.add(jButton6, BorderLayout.NORTH);
										jButton6.setText("Import");
										jButton6.addActionListener(new java.awt.event.ActionListener() {
											public void actionPerformed(java.awt.event.ActionEvent evt) {
												importBodyHtml();
											}
										});
									}
								}
							}
							
						}
						
					}
					{
						jPanel4 = new JPanel();
						jPanel8.add(jPanel4, BorderLayout.SOUTH);
						BorderLayout jPanel4Layout = new BorderLayout();
						jPanel4.setLayout(jPanel4Layout);
						jPanel4.setBorder(BorderFactory.createTitledBorder("Test"));
						{
							jButton4 = new JButton();
							jPanel4.add(jButton4, BorderLayout.EAST);
							jButton4.setText("Send test e-mail");
							jButton4.addActionListener(new java.awt.event.ActionListener() {
								public void actionPerformed(java.awt.event.ActionEvent evt) {
									sendTestMail();
								}
							});
						}
						{
							// This default is overwritten by the constructor once the settings are
							// loaded.
							testAddressTextField = new JTextField();
							jPanel4.add(testAddressTextField, BorderLayout.CENTER);
							testAddressTextField.setText("test@mailer.example");
						}
					}
				}
				{
					jPanel5 = new JPanel();
					BorderLayout jPanel5Layout = new BorderLayout();
					jPanel5.setLayout(jPanel5Layout);
					mainPanel.add(jPanel5, BorderLayout.SOUTH);
					jPanel5.setBorder(BorderFactory.createTitledBorder("Send"));
					{
						jButton3 = new JButton();
						jPanel5.add(jButton3, BorderLayout.CENTER);
						jButton3.setText("Send");
						jButton3.addActionListener(new java.awt.event.ActionListener() {
							public void actionPerformed(java.awt.event.ActionEvent evt) {
								sendToAll();
							}
						});
					}
				}
			}
            {
                // Each chooser gets two filters. The second setFileFilter call leaves that filter
                // current when the dialog opens, and the import methods read the file only when it
                // is still the selected filter on approval.
                htmlFileChooser = new JFileChooser(commonJFileChooserSelectedFile);
                htmlFileChooser.setFileFilter(emlFileFilter);
                htmlFileChooser.setFileFilter(htmlFileFilter);
            }
            {
                textFileChooser = new JFileChooser(commonJFileChooserSelectedFile);
                textFileChooser.setFileFilter(emlFileFilter);
                textFileChooser.setFileFilter(txtFileFilter);
            }
            {
                recipientsFileChooser = new JFileChooser(commonJFileChooserSelectedFile);
                recipientsFileChooser.setFileFilter(emlFileFilter);
                recipientsFileChooser.setFileFilter(mozillaCsvFileFilter);
            }
            
			// pack makes the frame displayable and computes preferred sizes, then setSize fixes
			// the final window at 721 by 522.
			this.pack();
			this.setSize(721, 522);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Rebuilds the visible list from recipients as one "address (display name)" row each, for
     * example "ann (Ann)". setListData replaces the whole model, and each element must be a
     * Recipient or the cast fails.
     */
    private void updateRecipientList() {
        Vector displayableRecipients = new Vector(recipients.size());
        for (int i=0; i<recipients.size(); i++) {
            Recipient recipient = (Recipient)recipients.get(i);
            displayableRecipients.add(recipient.address + " (" + recipient.displayName + ")");
        }
        recipientsList.setListData(displayableRecipients);
    }


    /**
     * Opens the chooser at the last chosen file and remembers the new choice for all choosers. On
     * approval with the CSV filter selected, it replaces recipients with the address book's list.
     * Cancelling or picking another filter leaves everything as it was, and any exception is shown
     * in an error dialog.
     */
    void importRecipients() {
        try {
            recipientsFileChooser.setSelectedFile(commonJFileChooserSelectedFile);
            int returnVal = recipientsFileChooser.showOpenDialog(this);
            if (returnVal==JFileChooser.APPROVE_OPTION) {
                commonJFileChooserSelectedFile=recipientsFileChooser.getSelectedFile();
                if (emlFileFilter!=recipientsFileChooser.getFileFilter() && mozillaCsvFileFilter==recipientsFileChooser.getFileFilter()) {
                    MozillaAddressBook mab = new MozillaAddressBook(recipientsFileChooser.getSelectedFile());
                    recipients = mab.recipients;
                    updateRecipientList();
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(BulkMailerMainJFrame.this, e.getClass().getName()+": "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    

    /**
     * Same flow as importRecipients, but loads the chosen file into the plain-text body with "\n"
     * line endings. That text becomes the plain part of every later mail.
     */
    void importBodyText() {
        try {
            textFileChooser.setSelectedFile(commonJFileChooserSelectedFile);
            int returnVal = textFileChooser.showOpenDialog(this);
            if (returnVal==JFileChooser.APPROVE_OPTION) {
                commonJFileChooserSelectedFile=textFileChooser.getSelectedFile();
                if (emlFileFilter!=textFileChooser.getFileFilter() && txtFileFilter==textFileChooser.getFileFilter()) {
                    String line;
                    String fileContent="";
                    BufferedReader reader = new BufferedReader(new FileReader(textFileChooser.getSelectedFile()));
                    while (( line = reader.readLine()) != null){
                        fileContent=fileContent+line+"\n";
                    }
                    reader.close();
                    textBodyTextArea.setText(fileContent);
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(BulkMailerMainJFrame.this, e.getClass().getName()+": "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    

    /**
     * Same flow for the HTML body. Once this area holds non-blank text, sendMail builds an HTML
     * mail and resolves relative image paths against the fixed mail folder, not the folder of the
     * imported file.
     */
    void importBodyHtml() {
        try {
            htmlFileChooser.setSelectedFile(commonJFileChooserSelectedFile);
            int returnVal = htmlFileChooser.showOpenDialog(this);
            if (returnVal==JFileChooser.APPROVE_OPTION) {
                commonJFileChooserSelectedFile=htmlFileChooser.getSelectedFile();
                if (emlFileFilter!=htmlFileChooser.getFileFilter() && htmlFileFilter==htmlFileChooser.getFileFilter()) {
                    String line;
                    String fileContent="";
                    BufferedReader reader = new BufferedReader(new FileReader(htmlFileChooser.getSelectedFile()));
                    while (( line = reader.readLine()) != null){
                        fileContent=fileContent+line+"\n";
                    }
                    reader.close();
                    htmlBodyTextArea.setText(fileContent);
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(BulkMailerMainJFrame.this, e.getClass().getName()+": "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    
    /**
     * Settings from the properties file, empty when loading failed. Keys read include
     * smtpserver.name, smtpserver.username, smtpserver.password, smtpserver.encryption,
     * bounce.address, replyto.address, unsubscribe.address, precedence, from.address, from.name,
     * test.address and pause.
     */
    private Properties config;
    private String CONFIG_FILE_NAME;
    /**
     * Recipient objects in send order. The list is replaced whole on import, and its positions
     * match the rows of recipientsList.
     */
    public List recipients;
	
	/**
	 * Command-line send: wraps the address as a recipient whose display name is the address itself
	 * and mails the given HTML file. A failure only prints a stack trace to the log.
	 */
	void mailNow(String htmlFile, String email)
	{
    	try {
    			Recipient testRecipient=new Recipient();
    			testRecipient.address = email;
    			testRecipient.displayName = email;
    			sendMailNew(testRecipient,htmlFile);
    		} catch (Exception e) {
			e.printStackTrace(System.err);

    	}
	}
	
	/**
	 * Reads like loadFile but takes a path string and prints the stack trace on failure. It
	 * returns the file with "\n" after each line, or the part read before the error.
	 */
	String getFileline(String htmlFile)
	{
	        String fileContent="";
	    	try {
	    		String line;
	    		BufferedReader reader = new BufferedReader(new FileReader(htmlFile));
		        while (( line = reader.readLine()) != null){
		                fileContent=fileContent+line+"\n";
		        }
	            reader.close();
	            return fileContent;
	    	} catch (Exception e) {
				e.printStackTrace(System.err);
	    	}
	    	return fileContent;
		
	}
	
	
    /**
     * Sends the current subject and bodies to the address typed in the Test section, using it as
     * the display name too. A failure is printed to the log and not shown in the window.
     */
    void sendTestMail() 
    {
        Recipient testRecipient=new Recipient();
        testRecipient.address = testAddressTextField.getText();
        testRecipient.displayName = testAddressTextField.getText();
        try {
            sendMail(testRecipient);
        } catch (Exception e) {
			e.printStackTrace(System.err);
        }
    }


	/**
	 * Builds and sends one mail from the current window contents. A non-blank HTML tab gives an
	 * HtmlEmail with the text tab as its plain alternative and local images embedded; a blank tab
	 * gives a plain-text mail. A blank display name is replaced in the Recipient object itself.
	 * The log gets "Sending mail to ... " and then "OK" only after send returns, so a line without
	 * OK marks a failed recipient.
	 */
	void sendMail(Recipient recipient) throws Exception
	{
		if (recipient.displayName==null || "".equals(recipient.displayName.trim())) {
			//use e-mail address for display name when not set
			recipient.displayName = recipient.address;
		};
		out.print("Sending mail to "+recipient.toString()+" ... ");
		Email email;
		if (!"".equals(htmlBodyTextArea.getText().trim())) {

			email = new HtmlEmail();
			((HtmlEmail)email).setTextMsg(textBodyTextArea.getText());
			
			// The image base is the fixed index.html location. Backslashes become slashes so the
			// folder part can be cut at the last "/", and "C:\mail\index.html" gives the folder
			// "C:/mail/".
			String mailFilePath = (new File("C:\\source\\eclipse\\java\\eventmailer\\data\\mail\\index.html")).getAbsolutePath().replaceAll("\\\\", "/");
			String mailFileDirectoryPath = mailFilePath.substring(0, mailFilePath.lastIndexOf("/")+1);
			
			String htmlMail = htmlBodyTextArea.getText();
			String htmlMailLowerCase = htmlMail.toLowerCase();
			String htmlMailFinal = "";
			// lastIndex marks how much of htmlMail is already copied into htmlMailFinal. The
			// background and img steps append text up to each rewritten attribute and advance it,
			// and the rest is copied at the end.
			int lastIndex = 0;
			
			//body background image
			int bodyIndex = htmlMailLowerCase.indexOf("<body", lastIndex);
			if (bodyIndex!=-1) {
				int backgdIndex = htmlMailLowerCase.indexOf(" background", bodyIndex);
				// The background attribute counts only if it appears before the first '>' after
				// "<body", so an attribute of a later tag is not taken for it.
				if (backgdIndex!=-1 && backgdIndex<htmlMailLowerCase.indexOf(">", bodyIndex)) {
					int guil1Index = htmlMailLowerCase.indexOf("\"", backgdIndex);
					int guil2Index = htmlMailLowerCase.indexOf("\"", guil1Index+1);
					String imageRelativePath = htmlMail.substring(guil1Index+1, guil2Index);
					// Absolute http or https URLs, in any case, are left in place; only other
					// paths are embedded.
					if (!imageRelativePath.matches("(?i)https?://.*")) {
						String imageName = imageRelativePath.substring(imageRelativePath.lastIndexOf("/")+1, imageRelativePath.length());
						// A folder starting with "/" already supplies the slash, so "/data/mail/"
						// gives "file:/data/mail/", while "C:/mail/" gives "file:/C:/mail/".
						String urlPrefix = "file:/" + mailFileDirectoryPath;
						if (mailFileDirectoryPath.startsWith("/")) urlPrefix = "file:" + mailFileDirectoryPath;
						if (imageRelativePath.startsWith("http://")) urlPrefix="";
						// embed attaches the file as an inline part named imageName and returns
						// its content id. The attribute value is then rewritten to "cid:" plus
						// that id, so the mail client shows the attached copy.
						String imageCid = ((HtmlEmail)email).embed(new URL(urlPrefix+imageRelativePath), imageName);
						htmlMailFinal += htmlMail.substring(lastIndex, guil1Index+1);
						htmlMailFinal += "cid:";
						htmlMailFinal += imageCid;
						htmlMailFinal += "\"";
						lastIndex = guil2Index+1;
					}
				}
			}
			
			//all local images in img tags
			boolean done = false;
			// Each pass finds the next "<img " after lastIndex and moves lastIndex past the
			// closing quote of its src value, so each search starts after the previous tag. The
			// loop ends when no tag is left.
			while (!done){
				int imgIndex = htmlMailLowerCase.indexOf("<img ", lastIndex);
				if (imgIndex==-1) {
					done = true;
				} else {
					int srcIndex = htmlMailLowerCase.indexOf("src", imgIndex);
					if (srcIndex==-1) {
						// A tag with no "src" after it aborts this mail; sendToAll catches that
						// and moves on to the next recipient.
						throw new Exception("src attribute not found at index "+imgIndex);
					} else {
						int guil1Index = htmlMailLowerCase.indexOf("\"", srcIndex);
						int guil2Index = htmlMailLowerCase.indexOf("\"", guil1Index+1);
						String imageRelativePath = htmlMail.substring(guil1Index+1, guil2Index);
						if (!imageRelativePath.matches("(?i)https?://.*")) {
							// For src="img/logo.gif", the URL is the prefix plus "img/logo.gif"
							// and the part is named "logo.gif".
							String imageName = imageRelativePath.substring(imageRelativePath.lastIndexOf("/")+1, imageRelativePath.length());
							String urlPrefix = "file:/" + mailFileDirectoryPath;
							if (mailFileDirectoryPath.startsWith("/")) urlPrefix = "file:" + mailFileDirectoryPath;
							String imageCid = ((HtmlEmail)email).embed(new URL(urlPrefix+imageRelativePath), imageName);
							htmlMailFinal += htmlMail.substring(lastIndex, guil1Index+1);
							htmlMailFinal += "cid:";
							htmlMailFinal += imageCid;
							htmlMailFinal += "\"";
						} else {
							// Remote images are copied through unchanged, up to and including the
							// closing quote.
							htmlMailFinal += htmlMail.substring(lastIndex, guil2Index+1);
						}
						lastIndex = guil2Index+1;
					}
				}
			}
			// Appends what follows the last rewritten attribute, or the whole text when nothing
			// was rewritten.
			htmlMailFinal += htmlMail.substring(lastIndex, htmlMail.length());
			// Ten accented letters are replaced by named HTML entities so the markup carries them
			// as ASCII; é becomes "&eacute;". Other non-ASCII characters stay as they are.
			htmlMailFinal = htmlMailFinal.replaceAll("à", "&agrave;");
			htmlMailFinal = htmlMailFinal.replaceAll("â", "&acirc;");
			htmlMailFinal = htmlMailFinal.replaceAll("ç", "&ccedil;");
			htmlMailFinal = htmlMailFinal.replaceAll("é", "&eacute;");
			htmlMailFinal = htmlMailFinal.replaceAll("è", "&egrave;");
			htmlMailFinal = htmlMailFinal.replaceAll("ê", "&ecirc;");
			htmlMailFinal = htmlMailFinal.replaceAll("ù", "&ugrave;");
			htmlMailFinal = htmlMailFinal.replaceAll("û", "&ucirc;");
			htmlMailFinal = htmlMailFinal.replaceAll("î", "&icirc;");
			htmlMailFinal = htmlMailFinal.replaceAll("ô", "&ocirc;");
			
			((HtmlEmail)email).setHtmlMsg(htmlMailFinal);

		} else {
			email = new SimpleEmail();
			// Plain-text path: the text tab becomes the whole body, with a Latin-1 content type.
			email.setContent(textBodyTextArea.getText(), "text/plain; charset=iso-8859-1");
		}
		// An absent optional key skips its setting. A username turns on authentication, the exact
		// value "tls" turns on TLS, and unsubscribe.address is wrapped as "<mailto:...>" in a
		// List-Unsubscribe header.
		email.setHostName(config.getProperty("smtpserver.name"));
        if (config.getProperty("smtpserver.username")!=null) {
            email.setAuthentication(config.getProperty("smtpserver.username"), config.getProperty("smtpserver.password"));
        }
        if ("tls".equals(config.getProperty("smtpserver.encryption"))) {
            email.setTLS(true);
        }
		if (config.getProperty("bounce.address")!=null) {
			email.setBounceAddress(config.getProperty("bounce.address"));
		}
		if (config.getProperty("replyto.address")!=null) {
            email.addReplyTo(config.getProperty("replyto.address"));
		}
        if (config.getProperty("unsubscribe.address")!=null) {
            email.addHeader("List-Unsubscribe", "<mailto:"+config.getProperty("unsubscribe.address")+">");
        }
        if (config.getProperty("precedence")!=null) {
            email.addHeader("Precedence", config.getProperty("precedence"));
        }
		email.setFrom(config.getProperty("from.address"), config.getProperty("from.name"));
		email.addTo(recipient.address, recipient.displayName);
		email.setSubject(subjectTextField.getText());
		email.setCharset("iso-8859-1");
		email.send();
		out.println("OK");
		out.flush();
	}
	
	/**
	 * Command-line counterpart of sendMail. The HTML comes from htmlFile instead of the HTML tab,
	 * the plain-text part is that file's raw content, and relative images resolve against the
	 * file's own folder. The subject is the field's initial text, since nobody edits it in this
	 * mode, and the settings are applied as in sendMail.
	 */
	void sendMailNew(Recipient recipient, String htmlFile) throws Exception
	{
		if (recipient.displayName==null || "".equals(recipient.displayName.trim())) {
			//use e-mail address for display name when not set
			recipient.displayName = recipient.address;
		};
		out.print("Sending mail to "+recipient.toString()+" ... ");
		HtmlEmail email = new HtmlEmail();
		email.setTextMsg(getFileline(htmlFile));
			
			// getAbsolutePath resolves a relative htmlFile against the working directory, so
			// "mail/index.html" run from /data gives the base "/data/mail/".
			String mailFilePath = new File(htmlFile).getAbsolutePath().replaceAll("\\\\", "/");
			String mailFileDirectoryPath = mailFilePath.substring(0, mailFilePath.lastIndexOf("/")+1);
			
			// The file is read a second time for the HTML part. A read failure gives empty text
			// rather than an exception.
			String htmlMail =getFileline(htmlFile);
			
			String htmlMailLowerCase = htmlMail.toLowerCase();
			String htmlMailFinal = "";
			int lastIndex = 0;
			
			//body background image
			int bodyIndex = htmlMailLowerCase.indexOf("<body", lastIndex);
			if (bodyIndex!=-1) {
				int backgdIndex = htmlMailLowerCase.indexOf(" background", bodyIndex);
				if (backgdIndex!=-1 && backgdIndex<htmlMailLowerCase.indexOf(">", bodyIndex)) {
					int guil1Index = htmlMailLowerCase.indexOf("\"", backgdIndex);
					int guil2Index = htmlMailLowerCase.indexOf("\"", guil1Index+1);
					String imageRelativePath = htmlMail.substring(guil1Index+1, guil2Index);
					if (!imageRelativePath.matches("(?i)https?://.*")) {
						String imageName = imageRelativePath.substring(imageRelativePath.lastIndexOf("/")+1, imageRelativePath.length());
						String urlPrefix = "file:/" + mailFileDirectoryPath;
						if (mailFileDirectoryPath.startsWith("/")) urlPrefix = "file:" + mailFileDirectoryPath;
						if (imageRelativePath.startsWith("http://")) urlPrefix="";
						String imageCid = email.embed(new URL(urlPrefix+imageRelativePath), imageName);
						htmlMailFinal += htmlMail.substring(lastIndex, guil1Index+1);
						htmlMailFinal += "cid:";
						htmlMailFinal += imageCid;
						htmlMailFinal += "\"";
						lastIndex = guil2Index+1;
					}
				}
			}
			
			//all local images in img tags
			boolean done = false;
			while (!done){
				int imgIndex = htmlMailLowerCase.indexOf("<img ", lastIndex);
				if (imgIndex==-1) {
					done = true;
				} else {
					int srcIndex = htmlMailLowerCase.indexOf("src", imgIndex);
					if (srcIndex==-1) {
						throw new Exception("src attribute not found at index "+imgIndex);
					} else {
						int guil1Index = htmlMailLowerCase.indexOf("\"", srcIndex);
						int guil2Index = htmlMailLowerCase.indexOf("\"", guil1Index+1);
						String imageRelativePath = htmlMail.substring(guil1Index+1, guil2Index);
						if (!imageRelativePath.matches("(?i)https?://.*")) {
							String imageName = imageRelativePath.substring(imageRelativePath.lastIndexOf("/")+1, imageRelativePath.length());
							String urlPrefix = "file:/" + mailFileDirectoryPath;
							if (mailFileDirectoryPath.startsWith("/")) urlPrefix = "file:" + mailFileDirectoryPath;
							String imageCid = email.embed(new URL(urlPrefix+imageRelativePath), imageName);
							htmlMailFinal += htmlMail.substring(lastIndex, guil1Index+1);
							htmlMailFinal += "cid:";
							htmlMailFinal += imageCid;
							htmlMailFinal += "\"";
						} else {
							htmlMailFinal += htmlMail.substring(lastIndex, guil2Index+1);
						}
						lastIndex = guil2Index+1;
					}
				}
			}
			htmlMailFinal += htmlMail.substring(lastIndex, htmlMail.length());
			htmlMailFinal = htmlMailFinal.replaceAll("à", "&agrave;");
			htmlMailFinal = htmlMailFinal.replaceAll("â", "&acirc;");
			htmlMailFinal = htmlMailFinal.replaceAll("ç", "&ccedil;");
			htmlMailFinal = htmlMailFinal.replaceAll("é", "&eacute;");
			htmlMailFinal = htmlMailFinal.replaceAll("è", "&egrave;");
			htmlMailFinal = htmlMailFinal.replaceAll("ê", "&ecirc;");
			htmlMailFinal = htmlMailFinal.replaceAll("ù", "&ugrave;");
			htmlMailFinal = htmlMailFinal.replaceAll("û", "&ucirc;");
			htmlMailFinal = htmlMailFinal.replaceAll("î", "&icirc;");
			htmlMailFinal = htmlMailFinal.replaceAll("ô", "&ocirc;");
			
			email.setHtmlMsg(htmlMailFinal);
		email.setHostName(config.getProperty("smtpserver.name"));
        if (config.getProperty("smtpserver.username")!=null) {
            email.setAuthentication(config.getProperty("smtpserver.username"), config.getProperty("smtpserver.password"));
        }
        if ("tls".equals(config.getProperty("smtpserver.encryption"))) {
            email.setTLS(true);
        }
		if (config.getProperty("bounce.address")!=null) {
			email.setBounceAddress(config.getProperty("bounce.address"));
		}
		if (config.getProperty("replyto.address")!=null) {
            email.addReplyTo(config.getProperty("replyto.address"));
		}
        if (config.getProperty("unsubscribe.address")!=null) {
            email.addHeader("List-Unsubscribe", "<mailto:"+config.getProperty("unsubscribe.address")+">");
        }
        if (config.getProperty("precedence")!=null) {
            email.addHeader("Precedence", config.getProperty("precedence"));
        }
		email.setFrom(config.getProperty("from.address"), config.getProperty("from.name"));
		email.addTo(recipient.address, recipient.displayName);
		email.setSubject(subjectTextField.getText());
		email.setCharset("iso-8859-1");
		email.send();
		out.println("OK");
		out.flush();
	}

	/**
	 * Sends to each recipient in list order and waits pause seconds after each successful send;
	 * pause=5 with three recipients adds about 15 seconds. pause is parsed again for every
	 * recipient. A missing or non-numeric value throws after that mail went out, and like any
	 * other exception it is printed to System.err and out, after which the loop goes on without
	 * waiting.
	 */
	void sendToAll()
	{
		for (int i=0; i<recipients.size(); i++)
		{
			Recipient recipient = (Recipient)recipients.get(i);
			try {
				sendMail(recipient);
				int pause = Integer.parseInt(config.getProperty("pause"));
				Thread.sleep (pause*1000);
			} catch (Exception e) 
			{
                System.err.println(e.toString());
                out.println(e.toString());
			}
		}
		// "Finished" marks the end of the run in the log.
		out.println("Finished");
		out.flush();
		out.close();
 		out = System.out;
	}
	private JFileChooser htmlFileChooser;
    private JFileChooser textFileChooser;
    private JFileChooser recipientsFileChooser;
	private File commonJFileChooserSelectedFile;
    private JButton jButton7;
	private JPanel mainPanel;
	private JPanel buttonPanel;
	private JPanel jPanel1;
	private JTextField testAddressTextField;
	private JButton jButton4;
	private JButton jButton3;
	private JPanel jPanel7;
	private JButton jButton2;
	private JButton jButton6;
	private JTextArea htmlBodyTextArea;
	private JPanel jPanel12;
	private JScrollPane jScrollPane3;
	private JPanel jPanel9;
	private JPanel jPanel11;
	private JTabbedPane jTabbedPane1;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane1;
	private JButton jButton5;
	private JPanel jPanel10;
	private JTextArea textBodyTextArea;
	private JTextField subjectTextField;
	private JPanel jPanel8;
	private JButton jButton1;
	private JPanel jPanel6;
	private JList recipientsList;
	private JPanel jPanel5;
	private JPanel jPanel4;
	private JPanel jPanel3;
	private JPanel jPanel2;
	private JButton btnNewButton;
	private JButton btnNewButton_1;
	private JButton btnNewButton_2;
	private JButton btnNewButton_3;
	private JButton btnNewButton_4;
	private JButton btnNewButton_5;
	private JButton btnSendNaarIedereen;

}
