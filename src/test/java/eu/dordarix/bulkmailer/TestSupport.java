package eu.dordarix.bulkmailer;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Shared test helpers: the SMTP server on 127.0.0.1:25, files, child JVMs and Swing lookups.
 */
public class TestSupport {

	private static GreenMail greenMail;

	/**
	 * Starts the SMTP server once per test JVM and empties its mailboxes.
	 */
	public static GreenMail smtp() throws Exception {
		if (greenMail == null) {
			greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
			greenMail.start();
		}
		greenMail.purgeEmailFromAllMailboxes();
		return greenMail;
	}

	/**
	 * Waits for count mails and returns each as raw text.
	 */
	public static List received(int count) throws Exception {
		assertTrue("expected " + count + " mails", greenMail.waitForIncomingEmail(5000, count));
		List mails = new ArrayList();
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			mails.add(GreenMailUtil.getWholeMessage(message));
		}
		return mails;
	}

	public static void writeConfig(File dir) throws Exception {
		write(new File(dir, "BulkMailer_config.properties"), "smtpserver.name=127.0.0.1\n"
				+ "from.address=news@mailer.example\nfrom.name=News\ntest.address=tester@example.org\npause=0\n");
	}

	public static File write(File file, String text) throws Exception {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Runs a main class in a new JVM with dir as working directory and returns what it wrote to
	 * lastresult.txt there ("" when there is none).
	 */
	public static String runMain(File dir, String mainClass, String... args) throws Exception {
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		for (String arg : args) {
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError(mainClass + " did not end");
		}
		File result = new File(dir, "lastresult.txt");
		return result.exists() ? read(result) : "";
	}

	/**
	 * Every component of type below root, in tree order.
	 */
	public static List all(Component root, Class type) {
		List found = new ArrayList();
		if (type.isInstance(root)) {
			found.add(root);
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	public static AbstractButton button(Component root, String text) {
		for (Object button : all(root, AbstractButton.class)) {
			if (text.equals(((AbstractButton) button).getText())) {
				return (AbstractButton) button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * The panel whose titled border reads title.
	 */
	public static Container titled(Component root, String title) {
		for (Object panel : all(root, JComponent.class)) {
			if (((JComponent) panel).getBorder() instanceof TitledBorder
					&& title.equals(((TitledBorder) ((JComponent) panel).getBorder()).getTitle())) {
				return (Container) panel;
			}
		}
		throw new AssertionError("no panel " + title);
	}

	public static Window window(String title) {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof java.awt.Frame
					&& title.equals(((java.awt.Frame) window).getTitle())) {
				return window;
			}
		}
		return null;
	}

	public static void disposeWindows() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	/**
	 * Watches for a modal dialog holding a component of type, then hands it to action on the event
	 * thread; start this before the click that opens the dialog.
	 */
	public static Thread whenShown(final Class type, final Consumer action) {
		Thread watcher = new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + 10000;
				while (System.currentTimeMillis() < end) {
					for (Window window : Window.getWindows()) {
						final List found = window.isShowing() && window instanceof javax.swing.JDialog ? all(window, type) : new ArrayList();
						if (!found.isEmpty()) {
							try {
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										action.accept(found.get(0));
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		watcher.start();
		return watcher;
	}

	/**
	 * Approves the next file chooser with these files, as its Open or Save button does, after
	 * choosing the file type of that description (null keeps the chooser's own).
	 */
	public static Thread approve(final String filter, final File... files) {
		return whenShown(javax.swing.JFileChooser.class, new Consumer() {
			public void accept(Object o) {
				javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) o;
				for (javax.swing.filechooser.FileFilter choosable : chooser.getChoosableFileFilters()) {
					if (choosable.getDescription().equals(filter)) {
						chooser.setFileFilter(choosable);
					}
				}
				chooser.setSelectedFiles(files);
				chooser.approveSelection();
			}
		});
	}
}
