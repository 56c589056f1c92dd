/*
 * Checks the message bundles against the source code that reads them. The first test scans the
 * source trees, strips comments, and finds every `Messages.getString` call with a literal key. It
 * resolves each call to the package whose `Messages` class it uses and looks the key up by
 * reflection. The other two tests load particular texts and use them the way the program does:
 * comparing them, splitting on them, parsing them as numbers, and naming methods with them. `text`
 * is the shared lookup. It returns null when a bundle class is absent, so callers can skip or
 * assume instead of failing.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;

/**
 * Every Messages.getString("key") in the sources must find its key in the bundle of the Messages
 * class it calls, and the texts that the code compares, splits or parses must fit that use.
 */
public class MessageBundlesTest {

	private static final Pattern COMMENT_OR_STRING = Pattern.compile(
			"\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
	/**
	 * Group 1 holds any dotted qualifier before `Messages` (whitespace allowed), and group 2 holds
	 * the key. Only calls with a literal key match; calls that pass a variable are never seen.
	 */
	private static final Pattern CALL = Pattern.compile(
			"((?:\\w+\\s*\\.\\s*)*)Messages\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]*)\"\\s*\\)");
	private static final Pattern PACKAGE = Pattern.compile("package\\s+([\\w.]+)\\s*;");
	/**
	 * Group 1 is the package of an imported `Messages` class.
	 */
	private static final Pattern IMPORT = Pattern.compile("import\\s+([\\w.]+)\\.Messages\\s*;");

	/** The text for key from the Messages class of package pkg, or null when that class is not built yet. */
	private static String text(String pkg, String key) throws Exception {
		Class<?> messages;
		try {
			// Reflection is used because each package has its own `Messages` class, and the target
			// is only known from the scanned source.
			messages = Class.forName(pkg + ".Messages");
		} catch (ClassNotFoundException e) {
			return null;
		}
		Method getString = messages.getMethod("getString", String.class);
		// `getString` is called as a static method, hence the null receiver.
		return (String) getString.invoke(null, key);
	}

	private static String noComments(String source) {
		Matcher m = COMMENT_OR_STRING.matcher(source);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String s = m.group();
			// Comments are replaced by nothing while string literals are kept as they are.
			// `quoteReplacement` stops `$` or `\` inside a literal from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(s.startsWith("/") ? "" : s));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@Test
	public void everyKeyTheCodeAsksForIsInItsBundle() throws Exception {
		List<String> missing = new ArrayList<>();
		int checked = 0;
		// The paths are relative to the working directory, so the test must run from the folder
		// that holds both source roots; otherwise `Files.walk` throws.
		for (String root : new String[] { "001_tellalix/src/main/java", "002_bacs/src/main/java" }) {
			List<Path> files;
			try (Stream<Path> walk = Files.walk(Paths.get(root))) {
				files = walk.filter(p -> p.toString().endsWith(".java")).collect(java.util.stream.Collectors.toList());
			}
			for (Path file : files) {
				String src = noComments(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				Matcher pkg = PACKAGE.matcher(src);
				Matcher imp = IMPORT.matcher(src);
				// An imported `Messages` takes precedence over the file's own package, and a file
				// with neither gets the empty string.
				String own = imp.find() ? imp.group(1) : (pkg.find() ? pkg.group(1) : "");
				Matcher call = CALL.matcher(src);
				while (call.find()) {
					String qualifier = call.group(1).replaceAll("\\s", "");
					// A qualified call names its own bundle:
					// `za.co.tellalix.bacs.gui.Messages.getString("X")` gives the qualifier
					// `za.co.tellalix.bacs.gui.`, and dropping the final dot leaves the package.
					String bundlePkg = qualifier.isEmpty() ? own : qualifier.substring(0, qualifier.length() - 1);
					String key = call.group(2);
					String value = text(bundlePkg, key);
					// A null value means no such `Messages` class is on the test classpath, so the
					// call is neither counted nor reported.
					if (value == null)
						continue;
					checked++;
					// The bundle answers a missing key with the key wrapped in exclamation marks;
					// this is what is treated as missing.
					if (value.equals("!" + key + "!"))
						missing.add(bundlePkg + " " + key + " (" + file.getFileName() + ")");
				}
			}
		}
		// The lower bound makes the test fail when the roots or the pattern stop matching, since
		// an empty scan would otherwise pass with nothing missing.
		assertTrue("too few keys found: " + checked, checked > 400);
		assertEquals("keys missing from their bundles", new ArrayList<String>(), missing);
	}

	@Test
	public void textsTheCodeComparesOrParsesFitTheirUse() throws Exception {
		String gui = "za.co.tellalix.bacs.gui";
		String net = "za.co.tellalix.bacs.net";
		// The server compares a row's state text with these; the states come from MasterController.
		List<String> states = new ArrayList<>();
		// The state names are the eleven texts `MasterController.35` to `MasterController.45` of
		// the net bundle.
		for (int i = 35; i <= 45; i++)
			states.add(text(net, "MasterController." + i));
		for (String key : Arrays.asList("ServerConnectionsFrame.26", "ServerConnectionsFrame.90",
				"ServerConnectionsFrame.91", "ServerConnectionsFrame.92", "ServerConnectionEntry.0"))
			assertTrue(key + " is no state name", states.contains(text(gui, key)));
		assertEquals(text(gui, "ServerConnectionsFrame.90"), text(gui, "ServerConnectionEntry.0"));
		// Addresses are built as ip + separator + port and split again on ServerConnectionsFrame.5.
		for (String key : Arrays.asList("ServerConnectionsFrame.18", "ServerConnectionsFrame.20",
				"ServerConnectionsFrame.23", "ServerConnectionsFrame.24")) {
			String address = "127.0.0.1" + text(gui, key) + text(gui, "ServerConnectionsFrame.17");
			String[] parts = address.split(text(gui, "ServerConnectionsFrame.5"));
			assertEquals(Arrays.asList("127.0.0.1", text(gui, "ServerConnectionsFrame.17")), Arrays.asList(parts));
		}
		// `parseInt` throws `NumberFormatException` on a non-numeric text, which fails the test.
		Integer.parseInt(text(gui, "ServerConnectionsFrame.4"));
		Integer.parseInt(text(gui, "ServerConnectionsFrame.17"));
		// The section dialog takes its save-changes path when the OK text equals .17.
		assertEquals(text(gui, "SectionInfoDialog.40"), text(gui, "SectionInfoDialog.17"));
		// Node type names are class names less Node.6.
		assertEquals("Diffuser", "DiffuserNode".replace(text("za.co.tellalix.bacs.net.mlm", "Node.6"), ""));
	}

	@Test
	public void clientTextsTheCodeReadsFitTheirUse() throws Exception {
		String gui = "za.co.tellalix.bacs.gui";
		// The client bundle needs its Messages class; the test waits for it.
		Assume.assumeTrue(text("za.co.tellalix.bacs", "Frame.63") != null);
		assertEquals(text(gui, "NetworkViewFrame.3"), text("za.co.tellalix.bacs", "Frame.63"));
		// `getMethod` throws unless the text names a public `Toolkit` method taking an `Image`, a
		// `Point` and a `String`.
		java.awt.Toolkit.class.getMethod(text("za.co.tellalix.bacs", "Frame.92"), java.awt.Image.class,
				java.awt.Point.class, String.class);
	}
}
