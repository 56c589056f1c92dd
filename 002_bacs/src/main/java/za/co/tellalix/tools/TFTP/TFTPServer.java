package za.co.tellalix.tools.TFTP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RFC 1350 TFTP server of commons-net (its tests jar), started at once on the given port.
 * Each line it writes to its log or error stream is also given to the TftpStatusUpdate; each
 * line on its error stream (a failed transfer) is also sent to the transfer listeners.
 */
public class TFTPServer extends org.apache.commons.net.tftp.TFTPServer {
	private final LineStream errorLines;

	public TFTPServer(File readDirectory, File writeDirectory, int port, ServerMode mode, PrintStream log,
			PrintStream logError, TftpStatusUpdate statusUpdate) throws IOException {
		this(readDirectory, writeDirectory, port, mode, new LineStream(log, statusUpdate),
				new LineStream(logError, statusUpdate));
	}

	private TFTPServer(File readDirectory, File writeDirectory, int port, ServerMode mode, LineStream log,
			LineStream logError) throws IOException {
		super(readDirectory, writeDirectory, port, mode, new PrintStream(log, true), new PrintStream(logError, true));
		errorLines = logError;
		errorLines.server = this;
	}

	public void addTftpTransferEvnetListner(TftpTransferEvnetListner listener) {
		errorLines.listeners.add(listener);
	}

	public void removeTftpTransferEvnetListner(TftpTransferEvnetListner listener) {
		errorLines.listeners.remove(listener);
	}

	/**
	 * Copies what is written to out and hands each finished line to the status update and to the
	 * listeners.
	 */
	private static class LineStream extends OutputStream {
		private final PrintStream out;
		private final TftpStatusUpdate statusUpdate;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		final CopyOnWriteArrayList<TftpTransferEvnetListner> listeners = new CopyOnWriteArrayList<>();
		volatile TFTPServer server;

		LineStream(PrintStream out, TftpStatusUpdate statusUpdate) {
			this.out = out;
			this.statusUpdate = statusUpdate;
		}

		@Override
		public synchronized void write(int b) {
			out.write(b);
			if (b != '\n') {
				line.write(b);
				return;
			}
			out.flush();
			statusUpdate.Update(line.toString().trim());
			line.reset();
			TFTPServer source = server;
			if (source != null) {
				for (TftpTransferEvnetListner listener : listeners)
					listener.tftpTransferEvnet(new TftpTransferEvnet(source));
			}
		}
	}
}
