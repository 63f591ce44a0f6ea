package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * An XML element: its name, attributes, text and child elements, read from and written to XML documents.
 */
public class Xml {
	private static final Log LOG = new Log(Xml.class);

	/**
	 * The element belongs to a Document; children made here are created in that same document.
	 */
	@NonNull private final Element mElement;

	private Xml(@NonNull Element element) {
		mElement = element;
	}

	/** A new document whose root element has the given name. */
	@NonNull
	public static Xml create(@NonNull String name) {
		Document document = newBuilder().newDocument();
		Element root = document.createElement(name);
		document.appendChild(root);
		return new Xml(root);
	}

	/** The root element of the document read from the stream, which is closed; null if it is not XML. */
	@Nullable
	public static Xml parse(@Nullable InputStream in) {
		if (in == null) return null;
		try {
			// Every failure, I/O included, answers null, and the stream is closed either way.
			Document document = newBuilder().parse(in);
			return new Xml(document.getDocumentElement());
		} catch (Exception e) {
			LOG.warning("Failed to parse XML: %s", e);
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Nullable
	public static Xml parse(@Nullable String text) {
		return text == null ? null : parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** The root element of the file's document; null if the file is missing or is not XML. */
	@Nullable
	public static Xml load(@NonNull File file) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so the answer is null.
			return parse(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	public boolean save(@NonNull File file) {
		try {
			File parent = file.getParentFile();
			// The mkdirs result is not checked; a failed write then answers false through the
			// catch.
			if (parent != null) parent.mkdirs();
			newTransformer().transform(new DOMSource(mElement), new StreamResult(file));
			return true;
		} catch (Exception e) {
			LOG.warning("Failed to save XML to %s: %s", file, e);
			return false;
		}
	}

	/** Lets go of the document; this element must not be used afterwards. */
	public void close() {
	}

	@NonNull
	public String getName() {
		return mElement.getTagName();
	}

	/** The element's text. */
	@NonNull
	public String getValue() {
		// getTextContent joins the text of all descendants, not just the direct text.
		return mElement.getTextContent();
	}

	@Nullable
	public String getAttribute(@NonNull String name) {
		// DOM's getAttribute answers "" both for a missing and an empty attribute; hasAttribute
		// tells them apart.
		return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
	}

	/** The first child element with that name, or null. */
	@Nullable
	public Xml getChild(@NonNull String name) {
		for (Node node = mElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only direct children are searched, in document order.
			if (node instanceof Element && name.equals(node.getNodeName())) {
				return new Xml((Element) node);
			}
		}
		return null;
	}

	/** The text of the first child element with that name, or null if there is none. */
	@Nullable
	public String getChildValue(@NonNull String name) {
		Xml child = getChild(name);
		return child == null ? null : child.getValue();
	}

	@NonNull
	public Xml[] getChildren() {
		List<Xml> children = new ArrayList<>();
		NodeList nodes = mElement.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				children.add(new Xml((Element) nodes.item(i)));
			}
		}
		return children.toArray(new Xml[0]);
	}

	/** Sets the text of the child element with that name, adding the child where there is none. */
	@NonNull
	public Xml replaceChild(@NonNull String name, @Nullable String value) {
		Xml child = getChild(name);
		if (child == null) {
			// The child is created by the owner document; DOM refuses nodes from another document.
			child = new Xml((Element) mElement.appendChild(mElement.getOwnerDocument().createElement(name)));
		}
		// setTextContent replaces all the child's content, including its own child elements.
		child.mElement.setTextContent(value);
		return child;
	}

	/** Appends a new child element with that name, also where there are children of that name already. */
	@NonNull
	public Xml addChild(@NonNull String name) {
		return new Xml((Element) mElement.appendChild(mElement.getOwnerDocument().createElement(name)));
	}

	public void setAttribute(@NonNull String name, @NonNull String value) {
		mElement.setAttribute(name, value);
	}

	/** This element as an XML document. */
	@NonNull
	@Override
	public String toString() {
		try {
			StringWriter writer = new StringWriter();
			newTransformer().transform(new DOMSource(mElement), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// toString never throws; on failure it answers an empty element of that name.
			return "<" + getName() + "/>";
		}
	}

	@NonNull
	private static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Prefixed names are matched as written, e.g. "a:b".
			factory.setNamespaceAware(false);
			return factory.newDocumentBuilder();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@NonNull
	private static Transformer newTransformer() throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		return transformer;
	}
}
