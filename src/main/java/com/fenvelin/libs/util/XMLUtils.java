/*
 * Reads typed values out of DOM elements, and builds and serializes small DOM documents. Each
 * reading path starts with getElementsByTagName, which returns matching descendants at any depth
 * in document order. It then filters the matches by their parent, takes their text through
 * getCharacterDataFromElement and passes it through HTMLUtils.convertToText. The date and double
 * readers sit on top of the string reader and turn unparsable text into null. On the writing side,
 * createDocument makes an empty document, createTextElement or appendTextElement add text elements
 * to it, and convertDocumentToText turns it into a string.
 */
package com.fenvelin.libs.util;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {
	/**
	 * The two-argument overloads set recursive to true, so a matching element at any depth counts,
	 * not only a direct child.
	 */
	public static Date getDateValueForXMLTag(Element parentElement, String tagName) {
		return getDateValueForXMLTag(parentElement, tagName, true);
	}

	public static Date getDateValueForXMLTag(Element parentElement, String tagName, boolean recursive) {
		String dateValue = getStringValueForXMLTag(parentElement, tagName, recursive);
		// Any value containing "0000", such as an all-zero date, returns null without being
		// parsed.
		if (dateValue != null && !dateValue.contains("0000")) {
			// Expects text laid out like "2015-03-07 14:05:09"; text in another layout fails to
			// parse, is logged with the tag name and gives null.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date;
			try {
				date = df.parse(dateValue);
				return date;
			} catch (Exception e) {
				GLog.v("Invalid date - " + tagName);
				e.printStackTrace();
			}
		}

		return null;
	}

	public static Double getDoubleValueForXMLTag(Element parentElement, String tagName) {
		return getDoubleValueForXMLTag(parentElement, tagName, true);
	}

	public static Double getDoubleValueForXMLTag(Element parentElement, String tagName, boolean recursive) {
		double val = 0;
		String doubleVal = getStringValueForXMLTag(parentElement, tagName, recursive);
		if (doubleVal != null) {
			// A decimal comma is turned into a point, so "3,5" parses as 3.5; "1.234,5" becomes
			// "1.234.5", fails to parse and returns null.
			doubleVal = doubleVal.replace(",", ".");
			try {
				val = Double.parseDouble(doubleVal);
				return val;
			} catch (Exception e) {
				GLog.v("Invalid double value - " + tagName);
			}
		}
		return null;
	}

	public static String getStringValueForXMLTag(Element parentElement, String tagName) {
		return getStringValueForXMLTag(parentElement, tagName, true);
	}

	public static String getStringValueForXMLTag(Element parentElement, String tagName, boolean recursive) {
		NodeList children = parentElement.getElementsByTagName(tagName);
		int childrenCount = children.getLength();
		for (int k = 0; k < childrenCount; k++) {
			Element childElement = (Element) children.item(k);
			// Without recursion, only elements whose parent is parentElement itself are accepted;
			// the first accepted match wins even if later ones exist.
			if (childElement.getParentNode().isSameNode(parentElement) || recursive) {
				String stringValue = getCharacterDataFromElement(childElement);
				if (stringValue != null) {
					return HTMLUtils.convertToText(stringValue);
				}
			}
		}
		return null;
	}

	public static String getStringValueForXMLTag(Element parentElement, String tagName, String parentName) {
		NodeList children = parentElement.getElementsByTagName(tagName);
		int childrenCount = children.getLength();
		for (int k = 0; k < childrenCount; k++) {
			Element childElement = (Element) children.item(k);
			// Matches on a substring of the parent's node name, so a parentName of "item" also
			// accepts a parent named "lineitem".
			if (childElement.getParentNode().getNodeName().contains(parentName)) {
				String stringValue = getCharacterDataFromElement(childElement);
				if (stringValue != null)
					return HTMLUtils.convertToText(stringValue);
			}
		}
		return null;
	}

	public static String getStringValueForMultipleXMLTag(Element parentElement, String tagName) {
		return getStringValueForMultipleXMLTag(parentElement, tagName, true);
	}

	public static String getStringValueForMultipleXMLTag(Element parentElement, String tagName, boolean recursive) {
		NodeList children = parentElement.getElementsByTagName(tagName);
		int childrenCount = children.getLength();
		String stringValue = "";
		for (int k = 0; k < childrenCount; k++) {
			Element childElement = (Element) children.item(k);
			if (recursive || childElement.getParentNode().isSameNode(parentElement)) {
				String tagValue = getCharacterDataFromElement(childElement);
				// Skips a value already contained anywhere in the text collected so far, so "ab"
				// followed by "a" keeps only "ab".
				if (tagValue != null && !stringValue.contains(tagValue)) {
					// A line feed separates each value from the one before it.
					if (!stringValue.isEmpty()) {
						stringValue += "\n";
					}
					stringValue += tagValue;
				}
			}
		}
		// When no value was collected, the result is null rather than an empty string; the
		// conversion runs once, on the joined text.
		if (stringValue.equals(""))
			return null;
		else {
			return HTMLUtils.convertToText(stringValue);
		}
	}

	/**
	 * Only the first child is read: text or CDATA gives its data, while an empty element or one
	 * that starts with a child element gives "?" rather than null, and that "?" is passed on to
	 * the callers.
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "?";
	}

	public static void appendTextElement(Document doc, Element parent, String name, String value) {
		// The new element is created by doc, so appendChild only accepts it if parent also belongs
		// to doc.
		Element e = createTextElement(doc, name, value);
		parent.appendChild(e);
	}

	public static Element createTextElement(Document doc, String name, String value) {
		Element e = doc.createElement(name);
		e.appendChild(doc.createTextNode(value));
		return e;
	}

	public static Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.newDocument();
	}

	public static String convertDocumentToText(Document xmlDocument, boolean indent) throws TransformerException {

		TransformerFactory tf = TransformerFactory.newInstance();
		// A transformer built without a stylesheet copies the DOM unchanged; the two modes differ
		// only in the indent output property.
		Transformer transformer = tf.newTransformer();

		if (indent) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} else {
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
		}

		javax.xml.transform.Source source = new DOMSource(xmlDocument);
		StringWriter strWriter = new StringWriter();
		javax.xml.transform.Result dest = new StreamResult(strWriter);
		// Output goes to an in-memory StringWriter, whose buffer becomes the returned text;
		// transformation errors propagate as TransformerException.
		transformer.transform(source, dest);

		return strWriter.getBuffer().toString();
	}
}
