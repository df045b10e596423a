package com.belrato.hd.gold;

import android.util.Log;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Accepts a host when the browser-compatible check passes. Otherwise it also accepts a host that
 * is on VALID_HOSTNAMES when the leaf certificate has that host as a DNS name.
 */
public class TpgHostnameVerifier implements HostnameVerifier {

	private static final String TAG = "TpgHostnameVerifier";
	private static final String VALID_HOSTNAMES[] = new String[] {"studio-one.example", "game-one.example", "game-two.example", "studio-two.example"};

	public boolean verify(String hostname, SSLSession session) {
		boolean retVal = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
		if (!retVal) {
			// Start our own custom verification
			retVal = isListedHost(hostname) && certificateCoversListedHost(session, hostname);
		}
		Log.d(TAG, "Checking certificate for " + hostname + " : " + retVal);
		return retVal;
	}

	/**
	 * Case-insensitive match against the list, allowing any subdomain. A leading "*." is dropped
	 * first, so "*.game-one.example" matches "game-one.example". The "." prefix in endsWith keeps
	 * "xgame-one.example" from matching.
	 */
	private static boolean isListedHost(String name) {
		if (name == null) {
			return false;
		}
		String n = name.toLowerCase(Locale.US);
		if (n.startsWith("*.")) {
			n = n.substring(2);
		}
		for (String host: VALID_HOSTNAMES) {
			if (n.equals(host) || n.endsWith("." + host)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first (leaf) certificate is checked. A subject alternative name that is a listed
	 * host is enough when it equals the requested hostname.
	 */
	private static boolean certificateCoversListedHost(SSLSession session, String hostname) {
		try {
			Certificate[] certs = session.getPeerCertificates();
			if (certs == null || certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
				return false;
			}
			Collection<List<?>> altNames = ((X509Certificate) certs[0]).getSubjectAlternativeNames();
			if (altNames == null) {
				return false;
			}
			for (List<?> entry : altNames) {
				// Type 2 is a dNSName entry, whose value is a String. Every other entry type is
				// skipped.
				if (entry != null && entry.size() >= 2 && Integer.valueOf(2).equals(entry.get(0))
						&& entry.get(1) instanceof String && isListedHost((String) entry.get(1))
						&& ((String) entry.get(1)).equalsIgnoreCase(hostname)) {
					return true;
				}
			}
		} catch (SSLPeerUnverifiedException e) {
			Log.d(TAG, "Peer not verified : " + e.getMessage());
		} catch (CertificateParsingException e) {
			Log.d(TAG, "Certificate parsing failed : " + e.getMessage());
		}
		// Returns false when the peer is unverified, a parse fails, or no entry matches.
		return false;
	}
}
