/*
 * Builds index.html in a given folder from three HTML fragments and a merge.txt data file in that
 * same folder. The data file is split on the marker NEWEVENT, and each chunk is read as key:value
 * lines. A chunk is used only if all six keys are present; its values then fill the placeholders
 * in the item fragment. The filled items are placed between the pre and post fragments. Loading
 * never fails outward, so a missing input file simply becomes an empty string.
 */
package com.quarevik.nennmailer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class MergeToHtml {
	
	public static void main(String[] args) {
		// Runs only with exactly one argument, the folder path; any other count prints the usage
		// line.
		if (args.length==1){
    		String mailfolder = args[0];
    		System.out.println("Merge using mail folder: "+mailfolder);
    		mergeNow(mailfolder);
    		return;
		}
		System.out.println("required arguments: mailfolder");
	}
	
	private static String loadFile(String htmlFile) {
		String fileContent = "";
		try {
			BufferedReader in = new BufferedReader(new FileReader(new File(htmlFile)));

			String line;
			while ((line = in.readLine()) != null) {
				// readLine strips line terminators, so each line gets "\n" added back and a
				// non-empty result always ends in a newline.
				fileContent += line + "\n";
			}
			in.close();
		} catch (Exception e) {
			// a missing or unreadable file yields what was read so far
		}
		return fileContent;
	}

	private static void saveFile(String fileName, String content) {
		try{
			// FileWriter replaces any existing file of that name rather than appending to it.
			FileWriter fstream = new FileWriter(fileName);
	        BufferedWriter out = new BufferedWriter(fstream);
	        out.write(content);
	        out.close();
		}catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}
	
	private static void addItem(String input, StringBuffer indexBuffer, String itemTemplate) {
		String s = itemTemplate;
		String[] lines = input.split("\n");
		
		// If a key appears more than once in a chunk, later lines overwrite earlier ones, so the
		// last value wins.
		boolean foundDate=false,foundEvent=false,foundAfterparty=false,foundOpening=false,foundReservation=false,foundPhppage=false;
		
		String datum="",event="",afterparty="",opening="",reservation="",phppage="";
		
		for (String line:lines){
			if (line.startsWith("date:")) {
				foundDate=true;
				// The value is everything after the colon and is not trimmed, so "date: 12 May"
				// yields " 12 May" with its leading space.
				datum = line.substring("date:".length());
			}
			if (line.startsWith("event:")) {
				foundEvent=true;
				event = line.substring("event:".length());
			}
			if (line.startsWith("afterparty:")) {
				foundAfterparty=true;
				afterparty = line.substring("afterparty:".length());
			}
			if (line.startsWith("reservation:")) {
				foundReservation=true;
				reservation = line.substring("reservation:".length());
			}
			if (line.startsWith("phppage:")) {
				foundPhppage=true;
				phppage = line.substring("phppage:".length());
			}
			if (line.startsWith("opening:")) {
				foundOpening=true;
				opening = line.substring("opening:".length());
			}			
		}
	
		// If any one of the six keys is missing, the whole chunk is dropped without a message.
		// This also drops empty text or stray text around the NEWEVENT markers.
		if (!(foundDate&foundEvent&foundAfterparty&foundOpening&foundReservation&foundPhppage)) {
			return;
		}	
		
		String reservationText = "";
		// The comparison trims and upper-cases first, so " yes " counts; any other value leaves
		// the reservation placeholder empty.
		if (reservation.trim().toUpperCase().equals("YES")) {
			reservationText = "<a href=mailto:info@venue.example><font color=e3ad00>info@venue.example</font></a>";
		}
			
		s = s.replace("-DATE-", datum);
		s = s.replace("-EVENT-", event);
		s = s.replace("-AFTERPARTY-", afterparty);		
		s = s.replace("-OPENING-", opening);
		// A page name such as "tickets" becomes "?page=tickets.php"; a blank or all-space value is
		// inserted unchanged.
		if (phppage.trim().length()!=0) {
			phppage="?page="+phppage+".php";
		}
		s = s.replace("-PHPPAGE-", phppage);
		s = s.replace("-RESERVATION-", reservationText);
		indexBuffer.append(s);
	}	
	
	public static void mergeNow(String mailfolder) {
		// The separator is appended once here so the plain file names below join onto the folder
		// path.
		mailfolder=mailfolder+File.separator;
		
		String indexpre = loadFile(mailfolder+"index-pre.html");
		String indexpost = loadFile(mailfolder+"index-post.html");
		String indexitem = loadFile(mailfolder+"index-item.html");
		String mergedFile = loadFile(mailfolder+"merge.txt");
		String outputFilename = mailfolder+"index.html";
		
		StringBuffer indexBuffer= new StringBuffer();
		
		indexBuffer.append(indexpre);

		// split takes a regex, but NEWEVENT has no special characters, so it matches literally;
		// trailing empty pieces are discarded by split.
		String[] parts = mergedFile.split("NEWEVENT");
		for (String part:parts){
			addItem(part,indexBuffer,indexitem);
		}
		
		indexBuffer.append(indexpost);
		saveFile(outputFilename, indexBuffer.toString());
		
		System.out.println("file saved: "+outputFilename);
	}
	
}
