package za.co.tellalix.bacs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.NewNetworkModel;

/**
 * Drives the client in tests as a user would: starts it through Main.main on its own home folder,
 * finds components by text and clicks them, and answers the dialogs it opens. Each test class runs
 * in its own JVM (surefire reuseForks=false), since BacsProperties reads user.home once.
 * The helpers from findFrame on serve the job tests, which start the simulator beside the client.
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

	/** The client's main window once it has its connect window and shows, or null. */
	public static Frame findFrame() {
		for (java.awt.Frame f : java.awt.Frame.getFrames()) {
			if (f instanceof Frame && ((Frame) f).getConnectFrame() != null && f.isShowing()) {
				return (Frame) f;
			}
		}
		return null;
	}

	public static NewNetworkModel model() {
		return Main.getNetworkModel();
	}

	/** The network state of the current master controller; -99 without one. */
	public static int state() {
		MasterController mc = model() == null ? null : model().getCurrentMasterController();
		return mc == null ? -99 : mc.getNetworkState();
	}

	/** Waits for a showing window of the type (a JDialog only when it holds an option pane). */
	public static <T extends Window> T waitWindow(Class<T> type, int seconds) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(type.getSimpleName(), seconds, () -> onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && (type != JDialog.class || find(w, JOptionPane.class) != null)) {
					found.set(type.cast(w));
					return true;
				}
			}
			return false;
		}));
		return found.get();
	}

	/** Waits for an option pane, returns its message and closes it (with any others on screen). */
	public static String waitDialog(int seconds) throws Exception {
		AtomicReference<String> text = new AtomicReference<>();
		waitFor("dialog", seconds, () -> {
			List<String> shown = closeDialogs();
			if (!shown.isEmpty()) {
				text.set(shown.get(0));
			}
			return !shown.isEmpty();
		});
		return text.get();
	}

	/** Closes the option panes on screen and returns their messages. */
	public static List<String> closeDialogs() throws Exception {
		return onEdt(() -> {
			List<String> texts = new ArrayList<>();
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = find(w, JOptionPane.class);
					if (pane != null) {
						texts.add(String.valueOf(pane.getMessage()));
						w.dispose();
					}
				}
			}
			return texts;
		});
	}

	/** Answers the option pane on screen with the option and closes it. */
	public static void answerConfirm(int option) throws Exception {
		waitFor("confirm dialog", 10, () -> onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null) {
					JOptionPane pane = find(w, JOptionPane.class);
					pane.setValue(option);
					w.dispose();
					return true;
				}
			}
			return false;
		}));
	}

	/** Types the text into the input pane on screen and presses OK. */
	public static void answerInput(String text) throws Exception {
		waitFor("input dialog", 10, () -> onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null && find(w, JTextField.class) != null) {
					find(w, JTextField.class).setText(text);
					for (JButton b : findAll(w, JButton.class)) {
						if ("OK".equals(b.getText())) {
							b.doClick();
						}
					}
					return true;
				}
			}
			return false;
		}));
	}

	/** Picks the file in the file chooser on screen. */
	public static void chooseFile(File file, int seconds) throws Exception {
		chooseFile(file, seconds, fc -> {
		});
	}

	/** Waits for the file chooser dialog, lets the caller set it up, chooses the file and approves. */
	public static void chooseFile(File file, int seconds, Consumer<JFileChooser> setup) throws Exception {
		waitFor("file chooser", seconds, () -> onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find(w, JFileChooser.class) != null) {
					JFileChooser fc = find(w, JFileChooser.class);
					setup.accept(fc);
					fc.setSelectedFile(file);
					fc.approveSelection();
					return true;
				}
			}
			return false;
		}));
	}

	/** Paints the component into target/name as PNG. */
	public static void screenshot(Component c, String name) throws Exception {
		onEdt(() -> {
			BufferedImage img = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
			c.paint(img.getGraphics());
			new File("target").mkdirs();
			ImageIO.write(img, "png", new File("target", name));
			return null;
		});
	}

	/** The first button below root with the given text, or null. */
	public static AbstractButton find(Container root, String text) {
		for (AbstractButton b : findAll(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	public static <T> T find(Container root, Class<T> type) {
		List<T> all = findAll(root, type);
		return all.isEmpty() ? null : all.get(0);
	}

	public static <T> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		for (Component c : root.getComponents()) {
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type));
			}
		}
		return found;
	}

	/** Reads the field, declared in the object's class or a superclass; given a Class, its static field. */
	public static Object get(Object o, String name) {
		return o instanceof Class ? get((Class<?>) o, null, name) : get(o.getClass(), o, name);
	}

	/** Reads the field, declared in cls or a superclass, of o (null: a static field). */
	public static Object get(Class<?> cls, Object o, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	/** Calls the one-argument method of that name declared in the object's class. */
	public static void call(Object o, String name, Object arg) {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				try {
					m.setAccessible(true);
					m.invoke(o, arg);
					return;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new RuntimeException("no method " + name);
	}

	/**
	 * Waits until the network model's thread waits for its next message. A sync's end is told to the
	 * observers on that thread after the state changes, and a sync started before they are through
	 * can lock against them, as a user who waits for the view does not.
	 */
	public static void waitSyncObserversDone() throws Exception {
		waitFor("sync observers told", 30, () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> "Newnetworkmodel".equals(t.getName()))
				.noneMatch(t -> t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED));
	}

	/** Polls ok until it holds, failing after the given seconds. */
	public static void waitFor(String what, int seconds, Callable<Boolean> ok) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!okNow(ok)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", nodes "
						+ (model() == null ? 0 : model().getAllNodes().size()) + ")");
			}
			Thread.sleep(200);
		}
	}

	/** A zip read while the program rewrites or replaces it counts as not yet. */
	private static boolean okNow(Callable<Boolean> ok) throws Exception {
		try {
			return ok.call();
		} catch (java.util.zip.ZipException | java.nio.file.NoSuchFileException | java.io.FileNotFoundException e) {
			return false;
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Starts the class in a JVM of its own on the test's class path, with home as its user.home and
	 * working folder, home/tmp as its temp folder, and its output in home/log.
	 */
	public static Process startJava(File home, String log, String main, String... args) throws IOException {
		File tmp = new File(home, "tmp");
		tmp.mkdirs();
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home.getPath(), "-Djava.io.tmpdir=" + tmp.getPath(), "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(home);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(home, log));
		return pb.start();
	}
}
