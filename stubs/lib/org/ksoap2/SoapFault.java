/*
 * Stand-in for ksoap2-android's SoapFault (ksoap2 is not served by a registry here):
 * the code and text of a SOAP Fault reply.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;
}
