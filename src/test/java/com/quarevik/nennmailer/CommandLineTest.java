/*
 * Runs the two command-line tools on files in a temporary folder and checks what they produce.
 * MergeToHtml builds index.html from three template parts and a merge file. SendMail mails an HTML
 * file to a list of addresses, and the test checks the raw mails on the shared SMTP test server.
 * Each test writes its inputs, runs the tool and then compares the written file or the received
 * mails.
 */
package com.quarevik.nennmailer;

import static eu.dordarix.bulkmailer.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mergeToHtmlFillsAnItemPerCompleteBlock() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "index-pre.html"), "<ul>");
		write(new File(dir, "index-item.html"), "<li>-DATE- -EVENT- -OPENING- -AFTERPARTY- -DATE--PHPPAGE- -RESERVATION-</li>");
		write(new File(dir, "index-post.html"), "</ul>");
		// The line before the first NEWEVENT should be ignored. The second block has no opening
		// line and should give no item, so the expected output holds a single li. "$1" is expected
		// to come through unchanged.
		write(new File(dir, "merge.txt"), "date:text before the first block\nNEWEVENT\ndate:1 mei\nevent:Feest $1\nafterparty:nee\n"
				+ "opening:22u\nreservation:no\nphppage: \nNEWEVENT\ndate:2 mei\nevent:Zonder opening\nafterparty:ja\nreservation:yes\nphppage:x\n");
		MergeToHtml.main(new String[] {dir.getPath()});
		// The template uses -DATE- twice, so both places are expected to show "1 mei".
		assertEquals("<ul>\n<li>1 mei Feest $1 22u nee 1 mei  </li>\n</ul>\n", read(new File(dir, "index.html")));
	}

	@Test
	public void sendMailSendsOneBccMailToEveryAddressOfTheFile() throws Exception {
		File dir = tmp.getRoot();
		writeConfig(dir);
		smtp();
		write(new File(dir, "Logo.gif"), "GIF89a");
		write(new File(dir, "news.html"), "<html><body><p style=\"color: red; background: yellow\">Nieuws</p><img src=\"Logo.gif\">"
				+ "<img src=\"https://www.venue.example/c.gif\"></body></html>");
		// The middle line holds no address and the last one has blanks around it, so two addresses
		// are expected to be sent.
		write(new File(dir, "addresses.txt"), "jan@example.org\nno address\n piet@example.org \n");
		String log = runMain(dir, SendMail.class.getName(), "news.html", "addresses.txt", "Agenda");
		assertTrue(log, log.endsWith("Sended succesfull to 2 adresses"));
		// GreenMail stores one copy for each envelope recipient. Three are awaited: the two listed
		// addresses and the To address checked below.
		List mails = received(3);
		String mail = (String) mails.get(0);
		assertTrue(mail, mail.contains("To: Venue Newsletter <info@venue.example>") && !mail.contains("Bcc")
				&& mail.contains("Subject: Agenda") && mail.contains("<img src=\"cid:") && mail.contains("name=Logo.gif")
				&& mail.contains("<img src=\"https://www.venue.example/c.gif\">"));
		// With too few arguments, the usage line is expected in lastresult.txt.
		assertTrue(runMain(dir, SendMail.class.getName(), "news.html").contains("required arguments: htmlfile emailaddress subject"));
	}
}
