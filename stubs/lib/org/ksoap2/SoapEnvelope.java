/*
 * Stand-in for ksoap2-android's SoapEnvelope (ksoap2 is not served by a registry here).
 * A small working replacement: it writes a SOAP 1.1 request envelope around bodyOut and reads the
 * reply's Body into bodyIn (a SoapObject, or a SoapFault).
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

public class SoapEnvelope {

	/** SOAP 1.1 with the 1999 XML Schema namespaces. */
	public static final int VER10 = 100;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD1999 = "http://www.w3.org/1999/XMLSchema";
	public static final String XSI1999 = "http://www.w3.org/1999/XMLSchema-instance";

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The request document. */
	public String write() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"").append(XSI1999)
				.append("\" xmlns:d=\"").append(XSD1999).append("\"><v:Body>");
		if (bodyOut instanceof SoapObject) {
			((SoapObject) bodyOut).write(sb);
		}
		return sb.append("</v:Body></v:Envelope>").toString();
	}

	/** Reads a reply document: the Body's first element becomes bodyIn. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		// org.xmlpull's factory, so that the SOAP callers' own mains run on a plain JVM too
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		bodyIn = null;
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
				while (parser.next() != XmlPullParser.START_TAG) {
					if (parser.getEventType() == XmlPullParser.END_TAG) {
						return;
					}
				}
				if ("Fault".equals(parser.getName())) {
					SoapFault fault = new SoapFault();
					SoapObject detail = SoapObject.read(parser);
					fault.faultcode = (String) detail.getPropertySafely("faultcode");
					fault.faultstring = (String) detail.getPropertySafely("faultstring");
					bodyIn = fault;
				} else {
					bodyIn = SoapObject.read(parser);
				}
				return;
			}
		}
	}
}
