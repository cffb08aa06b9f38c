/*
 * Uses EditorRun to set up a TCP client input and a file output through Main's chooser and
 * editors, starts forwarding, and has an AppRun.Peer send lines that the tests then read back from
 * the file. forwardToFile is the shared setup. The tests cover timestamped lines and the end of
 * the writer thread on Stop, plain hexadecimal output, and the refusal of an empty file name.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.widget.FormCheckBox;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A file as output, from Main through FileSourceEdit: the lines a TCP peer sends land in the file. */
@RunWith(RobolectricTestRunner.class)
public class FileSinkTest {

	/**
	 * Each test writes under a fresh temporary folder that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Configures the input first, then the output, checks that the output control shows FILE, and
	 * starts; in.accept waits for the service's connection so the caller's writes have a reader.
	 */
	private Main forwardToFile(Peer in, File file, boolean timestamped, boolean hex) throws Exception {
		Main main = EditorRun.main();
		EditorRun.choose(main, true, "TCP/IP");
		EditorRun.editor(main, TCPClientEdit.class)
				.set(R.id.tcpclient_edit_hostname, "127.0.0.1").set(R.id.tcpclient_edit_port, "" + in.port()).save();
		EditorRun.choose(main, false, "File");
		EditorRun.Editor<FileSourceEdit> sink = EditorRun.editor(main, FileSourceEdit.class);
		sink.set(R.id.filesource_edit_filename, file.getPath());
		((FormCheckBox) sink.get().findViewById(R.id.filesource_edit_plain_data)).setChecked(timestamped);
		((FormCheckBox) sink.get().findViewById(R.id.filesource_edit_hexadecimal_output)).setChecked(hex);
		sink.save();
		assertEquals("FILE", AppRun.title(main, R.id.data_io_control_output));
		EditorRun.start(main);
		in.accept();
		return main;
	}

	private static String content(File file) throws Exception {
		// Returns "" until the sink creates the file (for example inside the out directory), so
		// the polling conditions can run before the file exists.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	@Test
	public void timestampedLinesLandInTheFileAndStopEndsTheWriter() throws Exception {
		final File file = new File(folder.getRoot(), "out/data.txt");
		try (Peer in = new Peer()) {
			Main main = forwardToFile(in, file, true, false);
			in.write("AB\nCD\n");
			// split on an empty string yields one element, so this holds only once both lines have
			// been written.
			AppRun.until("two lines in the file", () -> content(file).split("\n").length == 2);
			String[] lines = content(file).split("\n");
			// Year/month/day, time with milliseconds, then a tab before the data.
			String stamp = "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}\t";
			assertTrue(lines[0], lines[0].matches(stamp + "AB"));
			assertTrue(lines[1], lines[1].matches(stamp + "CD"));

			// Stop asks first, since a forwarding runs; the thread reading the file sink then ends
			final String reader = "Forward to " + file.getAbsolutePath() + " (work)";
			assertTrue(threadAlive(reader));
			// With forwarding running, this tap is Stop: it opens a confirmation, and the positive
			// button ends forwarding.
			EditorRun.start(main);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AppRun.until("the file's work thread to end", () -> !threadAlive(reader));
		}
	}

	@Test
	public void plainHexadecimalOutput() throws Exception {
		final File file = new File(folder.getRoot(), "hex.txt");
		try (Peer in = new Peer()) {
			forwardToFile(in, file, false, true);
			in.write("AB\n");
			// 41 42 are the hex bytes of A and B. The next packet "\r\nC\n" adds only " 43", so
			// the line breaks never reach the file.
			AppRun.until("the bytes in the file", () -> content(file).equals("41 42"));
			in.write("\r\nC\n");
			AppRun.until("the next packet in the file", () -> content(file).equals("41 42 43"));
		}
	}

	@Test
	public void anEmptyNameKeepsTheEditorOpen() throws Exception {
		Main main = EditorRun.main();
		EditorRun.choose(main, false, "File");
		EditorRun.Editor<FileSourceEdit> editor = EditorRun.editor(main, FileSourceEdit.class);
		assertEquals(main.getString(R.string.filesource_edit_msg_error), editor.set(R.id.filesource_edit_filename, "").refused());
		// the empty name is refilled with a suggestion
		assertTrue(editor.text(R.id.filesource_edit_filename).endsWith(".txt"));
	}

	/**
	 * Searches every thread the JVM reports for one with this name that is still alive; returns
	 * false when none matches.
	 */
	private static boolean threadAlive(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name) && t.isAlive())
				return true;
		return false;
	}
}
