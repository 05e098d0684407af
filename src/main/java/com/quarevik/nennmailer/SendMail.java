/*
 * Sends one HTML email built from a local HTML file, with every given address as a Bcc recipient.
 * main first redirects stdout and stderr to lastresult.txt. It then builds the address list from
 * either a single address or a file of addresses, and calls mailNow. mailNow loads SMTP and header
 * settings from a properties file in the working directory into the shared static config, then
 * calls sendMailNew. sendMailNew rewrites the HTML so local background and img sources become
 * inline parts referenced by cid:, applies the settings, adds recipients and sends. It relies on
 * mailNow having set both config and out first.
 */
package com.quarevik.nennmailer;

import eu.dordarix.bulkmailer.Recipient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.mail.HtmlEmail;

public class SendMail {
	/**
	 * Set in mailNow after the console has been redirected, so progress and result messages land
	 * in the log file.
	 */
	static PrintStream out;


	/**
	 * Filled only by mailNow; sendMailNew reads it and would find it null if called on its own.
	 */
	private static Properties config;
	private static String CONFIG_FILE_NAME;

	private static void redirectConsole() {
	    PrintStream o=null;
	      try
	      {
		        // These two messages still reach the original console, because redirection happens
		        // only after the stream is created.
		        System.out.println("Redirect console: get location");
		  	
		        String location="lastresult.txt";

		        System.out.println("Redirect console: create new file: "+location);
			  
		        // The relative name resolves against the working directory, and an existing log is
		        // truncated on each run.
		        o = new PrintStream( new FileOutputStream(location));
		  		
	      }
	      catch(Exception e)
	      {
		        e.printStackTrace();
	      }
  		
	      // Without a log file the console stays as it is.
	      if (o == null) return;
	      // Both streams share one file, so stack traces and normal output interleave in
	      // lastresult.txt.
	      System.setErr(o);
	      System.setOut(o);
	}
	
	public static void main(String[] args) { 		
		redirectConsole();
		
		// Expects the HTML file, then an address or an address-list file, then the subject.
		if (args.length==3){
	    	List<String> emailList = new ArrayList<String>();
	    	
	    	// An argument without "@" is taken as a file path, one address per line; blank lines
	    	// become empty entries that sendMailNew later skips.
	    	if (!args[1].contains("@")){
	    		String emailListFileLine=getFileline(args[1]);
	    		for (String line:emailListFileLine.split("\n")){
	    			emailList.add(line.trim());
	    		}
	    	} else {
	    		emailList.add(args[1]);
	    	}
	    	
			mailNow(args[0],emailList,args[2]);
			return;
		}
		System.out.println("required arguments: htmlfile emailaddress subject");
		System.out.println("of");
		System.out.println("required arguments: htmlfile email-file subject");
	}
	
	
      static void mailNow(String htmlFile,List<String> emailList,String subject){

        out = System.out;

        // 1) initialize the CONFIG_FILE field so we will read this file for our values 
        CONFIG_FILE_NAME = "BulkMailer_config.properties";

        // 2) read in the configuration file from the working directory
        config = new Properties();
        // The properties file is looked up only in the working directory, built from user.dir and
        // file.separator.
        File config_file = new File(System.getProperty("user.dir")+System.getProperty("file.separator")+CONFIG_FILE_NAME);
        try {
          // A missing or unreadable config, or any exception thrown out of sendMailNew, is printed
          // to stderr (the log file) and nothing is sent.
          config.load(new FileInputStream(config_file));

          sendMailNew(emailList,htmlFile,subject);

        } catch(Exception e) {
          e.printStackTrace(System.err);
        }
      }
	
	/**
	 * Reads the whole file with "\n" after each line; on an error it prints the trace and returns
	 * what was read so far, possibly an empty string.
	 */
	static String getFileline(String htmlFile){
		  String str="";

		  try
		    {
			  BufferedReader in = new BufferedReader(new FileReader(htmlFile));
			  String line;
		      while((line = in.readLine()) != null)
		      {
		        str+=line+"\n";
		      }
		      in.close();
		    }
		    catch(Exception e)
		    {
		      e.printStackTrace(System.err);
		    }
		
		  return str;
		  
	}
	
	static void sendMailNew(List<String> emailList,String htmlFile,String subject) throws Exception{
		  HtmlEmail email = new HtmlEmail();

					
		    // The plain-text alternative is the raw HTML file text, with no image rewriting.
		    email.setTextMsg(getFileline(htmlFile));
		
		    // find images in the html mail, embed them as inline in the mail and update the html mail
		    String mailFilePath = new File(htmlFile).getAbsolutePath();
		    mailFilePath = mailFilePath.replaceAll("\\\\", "/");
		    // Keeps the trailing slash, so relative image paths can be appended directly, e.g.
		    // /home/u/mail/news.html gives /home/u/mail/.
		    String mailFileDirectoryPath = mailFilePath.substring(0, mailFilePath.lastIndexOf("/")+1);
		
		    String htmlMail = getFileline(htmlFile);
		    // Searches run on a lower-cased copy so tag and attribute names match in any case; the
		    // found positions are then used to cut text from the original.
		    String htmlMailLowerCase = htmlMail.toLowerCase();
		    String htmlMailFinal = "";
		    // Marks how much of the original has already been copied into htmlMailFinal; every
		    // rewrite copies up to a point and then advances it.
		    int lastIndex = 0;
		
		    // embed background
		    int bodyIndex = htmlMailLowerCase.indexOf("<body",lastIndex);
		    if(-1!=bodyIndex)
		    {
		      int backgdIndex = htmlMailLowerCase.indexOf(" background",bodyIndex);
		      // A background attribute counts only if it comes before the first ">" after "<body",
		      // so attributes of later tags are ignored.
		      if(-1!=backgdIndex && backgdIndex<htmlMailLowerCase.indexOf(">",bodyIndex))
		      {
		        // The attribute value is assumed to be in double quotes; the path lies between the
		        // first two quotes after the attribute name.
		        int guil1Index = htmlMailLowerCase.indexOf("\"",backgdIndex);
		        int guil2Index = htmlMailLowerCase.indexOf("\"",guil1Index+1);
		        // The path is cut from the original text, so the file name keeps its case.
		        String imageRelativePath = htmlMail.substring(guil1Index+1, guil2Index);
		        // http or https URLs (any case) are not embedded; lastIndex stays put, so the
		        // original text is copied through later unchanged.
		        if(!imageRelativePath.matches("(?i)https?://.*"))
		        {
		          String imageName = imageRelativePath.substring(imageRelativePath.lastIndexOf("/")+1,imageRelativePath.length());
		          // A Windows directory C:/mail/ gives the prefix file:/C:/mail/, while a Unix
		          // directory /home/u/mail/ starts with "/" and gives file:/home/u/mail/.
		          String urlPrefix = "file:/"+mailFileDirectoryPath;
		          if(mailFileDirectoryPath.startsWith("/"))
		          {
		            urlPrefix = "file:"+mailFileDirectoryPath;
		          }
		          if(imageRelativePath.startsWith("http://"))
		          {
		            urlPrefix = "";
		          }
		
		          // embed attaches the image as an inline part named after the last path segment
		          // and returns its content id.
		          String imageCid = email.embed(new URL(urlPrefix+imageRelativePath), imageName);
		          // Copies text through the opening quote, then puts cid:ID and a closing quote in
		          // place of the path, skipping past the original closing quote.
		          htmlMailFinal+=htmlMail.substring(lastIndex, guil1Index+1);
		          htmlMailFinal+="cid:";
		          htmlMailFinal+=imageCid;
		          htmlMailFinal+="\""; // closing "
		          lastIndex = guil2Index+1;
		        }
		      }
		    }
		
		    boolean done = false;
		    while(!done)
		    {
		      // Searching from lastIndex handles each img tag once, in document order, after any
		      // body background.
		      int imgIndex = htmlMailLowerCase.indexOf("<img ",lastIndex);
		      if(-1==imgIndex)
		      {
		        done=true;
		        continue;
		      }
		      int srcIndex = htmlMailLowerCase.indexOf("src",imgIndex);
		      if(-1==srcIndex)
		      {
		        // A missing src after an img aborts the whole send; the exception reaches the
		        // catch in mailNow.
		        throw new Exception("src attribute not found at index "+imgIndex);
		      }
		      int guil1Index = htmlMailLowerCase.indexOf("\"",srcIndex);
		      int guil2Index = htmlMailLowerCase.indexOf("\"",guil1Index+1);
		      String imageRelativePath = htmlMail.substring(guil1Index+1, guil2Index);
		      // Uses the same rule as for the background: only non-http(s) sources are embedded
		      // and rewritten to cid: references.
		      if(!imageRelativePath.matches("(?i)https?://.*"))
		      {
		        String imageName = imageRelativePath.substring(imageRelativePath.lastIndexOf("/")+1,imageRelativePath.length());
		        String urlPrefix = "file:/"+mailFileDirectoryPath;
		        if(mailFileDirectoryPath.startsWith("/"))
		        {
		          urlPrefix = "file:"+mailFileDirectoryPath;
		        }
		        String imageCid = email.embed(new URL(urlPrefix+imageRelativePath), imageName);
		        htmlMailFinal+=htmlMail.substring(lastIndex, guil1Index+1);
		        htmlMailFinal+="cid:";
		        htmlMailFinal+=imageCid;
		        htmlMailFinal+="\""; // closing "
		      }
		      else
		      {
		        // A remote source is copied verbatim through its closing quote.
		        htmlMailFinal+=htmlMail.substring(lastIndex, guil2Index+1);
		      }
		      lastIndex = guil2Index+1;
		    }
		    // Appends the rest of the document after the last handled quote, or the whole text if
		    // nothing was rewritten.
		    htmlMailFinal += htmlMail.substring(lastIndex, htmlMail.length());
		
		    // KLUDGE replace special characters, since email can specify characterset
		    // no coverage at complete stuff for now - extend at will ;)
		    htmlMailFinal = htmlMailFinal.replaceAll("à","&agrave;");
		    htmlMailFinal = htmlMailFinal.replaceAll("â","&acirc;");
		    htmlMailFinal = htmlMailFinal.replaceAll("ç","&ccedil;");
		    htmlMailFinal = htmlMailFinal.replaceAll("é","&eacute;");
		    htmlMailFinal = htmlMailFinal.replaceAll("è","&egrave;");
		    htmlMailFinal = htmlMailFinal.replaceAll("ê","&ecirc;");
		    htmlMailFinal = htmlMailFinal.replaceAll("ù","&ugrave;");
		    htmlMailFinal = htmlMailFinal.replaceAll("û","&ucirc;");
		    htmlMailFinal = htmlMailFinal.replaceAll("î","&icirc;");
		    htmlMailFinal = htmlMailFinal.replaceAll("ô","&ocirc;");
		
		    // The rewritten HTML is set after all embeds, so each cid: reference matches an
		    // attached part.
		    email.setHtmlMsg(htmlMailFinal);
		
		
	    email.setHostName(config.getProperty("smtpserver.name"));
	    // Authentication is added only when a username is configured; the password is read as-is
	    // and may be absent.
	    if(config.getProperty("smtpserver.username") != null)
	    {
	      email.setAuthentication(config.getProperty("smtpserver.username"),config.getProperty("smtpserver.password"));
	    }
	    // Only the exact lower-case value "tls" turns on TLS.
	    if("tls".equals(config.getProperty("smtpserver.encryption")))
	    {
	      email.setTLS(true);
	    }
	    if(config.getProperty("bounce.address") != null)
	    {
	      email.setBounceAddress(config.getProperty("bounce.address"));
	    }
	  
	    if(config.getProperty("replyto.address") != null)
	    {
	      email.addReplyTo(config.getProperty("replyto.address"));
	    }
	    if(config.getProperty("unsubscribe.address") != null)
	    {
	      // The configured address is wrapped in angle brackets with a mailto: scheme, e.g. a
	      // value V gives <mailto:V>.
	      email.addHeader("List-Unsubscribe","<mailto:"+config.getProperty("unsubscribe.address")+">");
	    }
	    if(config.getProperty("precedence") != null)
	    {
	      email.addHeader("Precedence",config.getProperty("precedence"));
	    }
	
	    email.setFrom(config.getProperty("from.address"), config.getProperty("from.name"));
	
		    
		
		// Counts the addresses actually added as Bcc; it is used only in the success message.
		int aantal=0;
	      
	    for(String emailadress:emailList)
	    {
            // Entries without "@", such as blank lines from an address file, are skipped and not
            // counted.
            if (emailadress.contains("@")){
            	aantal++;
	    	
    			// The Recipient only carries the address and a display name equal to the address
    			// for logging and addBcc.
    			Recipient r = new Recipient();
    			r.address=emailadress;
    			r.displayName=emailadress;
    
			    out.print("Add "+r.toString()+" , ");
		
		    	// Every list address goes in Bcc, so recipients do not see each other; one message
		    	// is sent to all of them at once.
		    	email.addBcc(r.address,r.displayName);
		    }
	    }

	    
	    // A fixed visible To recipient is always added alongside the Bcc list.
	    email.addTo("info@venue.example","Venue Newsletter");
	    email.setSubject(subject);
	    // The charset is ISO-8859-1, which is why the accented letters above were turned into HTML
	    // entities.
	    email.setCharset("iso-8859-1");	    
	    
	    try
	    {
	      // A send failure is reported through out and not rethrown, so mailNow's catch never sees
	      // it.
	      email.send();
	      out.print("Sended succesfull to "+aantal+" adresses");
	      
	    }
	    catch(Exception ex)
	    {
	      out.print("Failed "+ex.getMessage());
	    }
	    // Flushes so the result message is written to the log file before the program exits.
	    out.flush();
	    
	  }
	

	
}
