package za.co.tellalix.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.LoggerProvider;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

/**
 * Reads attribute values from a web page of a device. The page is read with an HTTP GET and
 * parsed with jericho. A page already held in the source holder is used instead of reading it
 * again; a page that is read is put into the holders.
 */
public class LharWebPageParser {
	private static LharLogger logger = new LharLogger(LharWebPageParser.class);

	static {
		// jericho picks its log4j provider when log4j 1.x is on the classpath, but that provider
		// needs the log4j 2 API; java.util.logging is used, like everywhere else
		Config.LoggerProvider = LoggerProvider.JAVA;
	}

	/**
	 * The value of attribute valueAttr of the first element whose attribute attrName is
	 * attrValue, e.g. ("name", "O", "value") gives the value of the element named "O". Null when
	 * the page cannot be read or has no such element.
	 */
	public static String getAttributesValue(String host, String page, String attrName, String attrValue, String valueAttr,
			Ref<Source> source) {
		Source html = getSource(host, page, new Ref<byte[]>(null), source);
		if (html == null)
			return null;
		return getAttributeValue(html, attrName, attrValue, valueAttr);
	}

	/**
	 * Like getAttributesValue, but looks only inside the first element named containerElement
	 * whose content holds containedText, e.g. the P element holding "Serial number:".
	 */
	public static String getAttributesValueViaContainerElementContent(String host, String page, String containerElement,
			String containedText, String attrName, String attrValue, String valueAttr, Ref<byte[]> rawBytes, Ref<Source> source) {
		Source html = getSource(host, page, rawBytes, source);
		if (html == null)
			return null;
		for (Element container : html.getAllElements(containerElement)) {
			if (container.getContent().toString().contains(containedText))
				return getAttributeValue(container, attrName, attrValue, valueAttr);
		}
		return null;
	}

	private static String getAttributeValue(Segment segment, String attrName, String attrValue, String valueAttr) {
		List<Element> elements = segment.getAllElements(attrName, attrValue, true);
		if (elements.isEmpty())
			return null;
		return elements.get(0).getAttributeValue(valueAttr);
	}

	private static Source getSource(String host, String page, Ref<byte[]> rawBytes, Ref<Source> source) {
		if (source.get() != null)
			return source.get();
		Ref<Boolean> ok = new Ref<>(false);
		byte[] bytes = LharHttpDownloader.readFile(host, page, ok);
		if (!ok.get())
			return null;
		rawBytes.set(bytes);
		try {
			Source html = new Source(new ByteArrayInputStream(bytes));
			source.set(html);
			return html;
		} catch (IOException e) {
			logger.writeWarningInSingleLine("Cannot parse " + page, e);
			return null;
		}
	}
}
