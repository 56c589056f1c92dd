package za.co.tellalix.bacs.net.hw.mstp;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.Test;

import za.co.tellalix.tools.ProgressViewer;

public class LharConsoleConnectionTest {

	/** An upload whose second chunk cannot be sent does not end with its progress at 100. */
	@Test
	public void failedUploadDoesNotShowFullProgress() throws Exception {
		List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		LharConsoleConnection conn = new LharConsoleConnection() {
			int chunks;
			public boolean openConnection() { return true; }
			public boolean send(String text) { return true; }
			public boolean send(byte[] data) { return ++chunks < 2; }
			public boolean isOpen() { return true; }
		};
		conn.startSendFileWorker(new ByteArrayInputStream(new byte[300]), null, new ProgressViewer() {
			public void setProgress(int percent) { progress.add(percent); }
		});
		while (progress.size() < 2) // 0 and 42, the two chunks' progress
			Thread.sleep(50);
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> {}); // the worker's done() runs on the event thread
		assertFalse(progress.toString(), progress.contains(100));
	}
}
