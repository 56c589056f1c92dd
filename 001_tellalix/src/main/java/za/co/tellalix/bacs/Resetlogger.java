/*
 * Runs a background thread that appends lines to "reset.log" in the user's home. log calls put
 * strings on a bounded queue, and run takes them one at a time, printing and flushing each so
 * lines reach the file in queue order.
 */
package za.co.tellalix.bacs;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Writes message sent via log to a logfile
 */
public class Resetlogger extends Thread {

	private PrintStream p;

	/**
	 * Holds at most 100 pending lines; offer drops a line instead of blocking when the queue is
	 * full.
	 */
	private ArrayBlockingQueue<String> resetlogque = new ArrayBlockingQueue<String>(100);

	public Resetlogger() {
		super("resetloggerthread");

		try {
			// Opened in append mode so earlier entries are kept; if opening fails, p stays null.
			FileOutputStream out = new FileOutputStream(System.getProperty("user.home") + Main.getSep() + "reset.log", true);
			p = new PrintStream(out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		while (true) {
			try {
				// take blocks until a line is queued; an interrupt is caught and the loop keeps
				// waiting.
				String s = resetlogque.take();
				p.println(s);
				p.flush();
	
			} catch (InterruptedException ie) {
			}
		}
	}

	public void log(String s) {
		log(s, false);
	}
	
	public void log(String s, boolean appendTime) {
		if (appendTime) {
			Calendar c = new GregorianCalendar();
			// Appends month, day and year, then the 24-hour time; the %tT with no index also reads
			// the calendar argument.
			String time = String.format("%1$tm %1$te,%1$tY %tT", c);
			s += " " + time; 
		}
		resetlogque.offer(s);
	}

}
