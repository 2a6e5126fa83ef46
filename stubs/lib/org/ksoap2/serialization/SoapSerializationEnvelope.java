/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (ksoap2 is not served by a registry here):
 * the envelope whose properties carry xsi:type attributes.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}
}
