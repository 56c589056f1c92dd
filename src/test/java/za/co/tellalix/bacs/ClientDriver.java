package za.co.tellalix.bacs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the client in tests as a user would: starts it through Main.main on its own home folder,
 * finds components by text and clicks them, and answers the dialogs it opens. Each test class runs
 * in its own JVM (surefire reuseForks=false), since BacsProperties reads user.home once.
 */
public class ClientDriver {

	public static File home;

	/** Makes a fresh home folder holding the given bacs.properties lines (none: no file). */
	public static File newHome(String... props) throws Exception {
		home = Files.createTempDirectory("bacshome").toFile();
		System.setProperty("user.home", home.getPath());
		if (props.length > 0) {
			Properties p = new Properties();
			for (String kv : props) {
				p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			try (FileOutputStream out = new FileOutputStream(new File(home, "bacs.properties"))) {
				p.store(out, null);
			}
		}
		return home;
	}

	public static Properties savedProperties() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home, "bacs.properties"))) {
			p.load(in);
		}
		return p;
	}

	/** Calls Main.main and waits until the main window shows. */
	public static Frame start(String... args) throws Exception {
		Main.main(args);
		return waitFor(() -> {
			for (java.awt.Frame f : java.awt.Frame.getFrames()) {
				if (f instanceof Frame && f.isShowing()) {
					return (Frame) f;
				}
			}
			return null;
		});
	}

	public static ProjectFrame projectFrame() {
		for (java.awt.Frame f : java.awt.Frame.getFrames()) {
			if (f instanceof ProjectFrame) {
				return (ProjectFrame) f;
			}
		}
		return null;
	}

	public static <T> T waitFor(Callable<T> c) throws Exception {
		return waitFor(30, c);
	}

	/** Waits up to the given seconds for a value that is neither null nor false, asking on the event thread. */
	public static <T> T waitFor(int seconds, Callable<T> c) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			T t = onEdt(c);
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		Exception[] ex = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				ex[0] = e;
			}
		});
		if (ex[0] != null) {
			throw ex[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** The value of a field of o, declared in its class or a superclass. */
	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A TI-TXT firmware file of 128 bytes at 0xC000 whose third line names the type, version 01.05, function code 3. */
	public static File tiTxt(File dir, String type) throws Exception {
		StringBuilder sb = new StringBuilder("@C000\n");
		for (int line = 0; line < 8; line++) {
			for (int i = 0; i < 16; i++) {
				String b = String.format("%02X", (line * 16 + i) & 0xff);
				if (line == 1 && i < 6) {
					b = new String[] { type, "01", "05", "03", "01", "02" }[i];
				}
				sb.append(i == 0 ? "" : " ").append(b);
			}
			sb.append('\n');
		}
		sb.append("q\n");
		File f = new File(dir, "fw" + type + ".txt");
		Files.write(f.toPath(), sb.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		return f;
	}

	/** Finds a component below root, looking into menus too. */
	public static <T extends Component> T find(Component root, Class<T> cls, Predicate<T> p) {
		if (cls.isInstance(root) && p.test(cls.cast(root))) {
			return cls.cast(root);
		}
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component c : children) {
			T t = find(c, cls, p);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** The menu item reached by the given texts from the window's menu bar, or null. */
	public static JMenuItem menu(javax.swing.JFrame f, String... path) throws Exception {
		return onEdt(() -> {
			Component c = f.getJMenuBar();
			for (String text : path) {
				c = find(c, JMenuItem.class, m -> text.equals(m.getText()));
				if (c == null) {
					return null;
				}
			}
			return (JMenuItem) c;
		});
	}

	/** Clicks later on the event thread, so a modal dialog it opens does not block the test. */
	public static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits for a showing dialog with the given title. */
	public static JDialog dialog(String title) throws Exception {
		return waitFor(() -> showing(title));
	}

	/** The showing dialog with the given title, or null; call on the event thread. */
	public static JDialog showing(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/** Waits for a showing option pane, answers it with the value (and input) and returns its message. */
	public static String answer(Object value, String input) throws Exception {
		JOptionPane pane = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane p = find(w, JOptionPane.class, x -> true);
					if (p != null) {
						return p;
					}
				}
			}
			return null;
		});
		return onEdt(() -> {
			String msg = String.valueOf(pane.getMessage());
			if (input != null) {
				pane.setInputValue(input);
			}
			pane.setValue(value);
			return msg;
		});
	}
}
