/*
 * Stand-in for ksoap2-android's SoapObject (ksoap2 is not served by a registry here):
 * a named element with ordered properties; writes itself as XML and is read back from a reply.
 */
package org.ksoap2.serialization;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public Object getPropertySafely(String name) {
		int index = names.indexOf(name);
		// A name not found gives null here; ksoap2's SoapObject.getPropertySafely returns a
		// NullSoapObject instead.
		return index < 0 ? null : values.get(index);
	}

	public void write(StringBuilder sb) {
		sb.append("<n0:").append(name).append(" xmlns:n0=\"").append(escape(namespace)).append("\">");
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			String type = value instanceof Integer ? "d:int" : value instanceof Long ? "d:long"
					: value instanceof Boolean ? "d:boolean" : "d:string";
			sb.append('<').append(names.get(i)).append(" i:type=\"").append(type).append("\">")
					.append(escape(String.valueOf(value))).append("</").append(names.get(i)).append('>');
		}
		sb.append("</n0:").append(name).append('>');
	}

	/** Reads the element the parser stands on: child elements with text become string properties. */
	public static SoapObject read(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String child = parser.getName();
			StringBuilder text = new StringBuilder();
			SoapObject nested = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (nested == null) {
						nested = new SoapObject(null, child);
					}
					SoapObject grandChild = read(parser);
					nested.addProperty(grandChild.name, grandChild.getPropertyCount() == 0 ? "" : grandChild);
				}
			}
			// Text children are stored as plain Strings; ksoap2's envelope parsing gives
			// SoapPrimitive objects for them, which print as their text.
			object.addProperty(child, nested != null ? nested : text.toString());
		}
		return object;
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
