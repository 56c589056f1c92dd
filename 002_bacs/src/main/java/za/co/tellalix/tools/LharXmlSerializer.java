package za.co.tellalix.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Saves objects as XML files with JAXB, loads them back, and copies them by an XML round trip in
 * memory. A class without @XmlRootElement is written under its simple name with a lower-case
 * first letter.
 */
public class LharXmlSerializer {
	private static LharLogger logger = new LharLogger(LharXmlSerializer.class);
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

	/**
	 * Failures are logged, not thrown.
	 */
	public static void save(String fileName, Object object) {
		try (OutputStream out = new FileOutputStream(fileName)) {
			marshal(object.getClass(), object, out);
		} catch (JAXBException | IOException e) {
			logger.writeSevere("Could not save " + fileName, e);
		}
	}

	public static <T> T load(String fileName, Class<T> cls) throws JAXBException, IOException {
		try (InputStream in = new FileInputStream(fileName)) {
			return unmarshal(cls, in);
		}
	}

	public static <T> T load(URL url, Class<T> cls) throws JAXBException, IOException {
		try (InputStream in = url.openStream()) {
			return unmarshal(cls, in);
		}
	}

	public static Object cloneUsingMemory(Class<?> cls, Object object) throws JAXBException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marshal(cls, object, out);
		return unmarshal(cls, new ByteArrayInputStream(out.toByteArray()));
	}

	private static JAXBContext context(Class<?> cls) throws JAXBException {
		JAXBContext context = contexts.get(cls);
		if (context == null) {
			context = JAXBContext.newInstance(cls);
			contexts.put(cls, context);
		}
		return context;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void marshal(Class<?> cls, Object object, OutputStream out) throws JAXBException {
		Marshaller marshaller = context(cls).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		if (cls.isAnnotationPresent(XmlRootElement.class)) {
			marshaller.marshal(object, out);
		} else {
			String name = cls.getSimpleName();
			QName qName = new QName(Character.toLowerCase(name.charAt(0)) + name.substring(1));
			marshaller.marshal(new JAXBElement(qName, cls, object), out);
		}
	}

	private static <T> T unmarshal(Class<T> cls, InputStream in) throws JAXBException {
		return context(cls).createUnmarshaller().unmarshal(new StreamSource(in), cls).getValue();
	}
}
