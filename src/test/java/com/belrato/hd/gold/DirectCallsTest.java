/*
 * Calls app helpers directly, as the game would, and checks their answers. Wifi state comes from
 * shadowed connectivity and wifi services. Hostname checks use certificates wrapped in a stub SSL
 * session. Card ordering, number parsing and URI query parsing are checked with literal inputs.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.SSLSession;

@RunWith(RobolectricTestRunner.class)
public class DirectCallsTest {

    // self-signed certificates whose only name is the subject alternative DNS name given
    private static final String GAME_ONE = "MIIBkTCCATigAwIBAgIUXPTJdH3GcNU60JDTasRDMhpscvswCgYIKoZIzj0EAwIwDzENMAsGA1UECgwEdGVzdDAgFw0yNjEyMTIyMjM1NDRaGA8yMTI2MTExODIyMzU0NFowDzENMAsGA1UECgwEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABEfy26DLBt8DvLDp5CQGiVkriyt20HZeAmvCKLL3KF4EMogxVZK/qHpvkOcRhHkSBFbABP4N0XZPbdxyWGjbBy+jcDBuMB0GA1UdDgQWBBR/yXZf3nMTMW+bhBCmzyOzKmbEKTAfBgNVHSMEGDAWgBR/yXZf3nMTMW+bhBCmzyOzKmbEKTAPBgNVHRMBAf8EBTADAQH/MBsGA1UdEQQUMBKCEGdhbWUtb25lLmV4YW1wbGUwCgYIKoZIzj0EAwIDRwAwRAIgUW1iurjghO2yh/9cc+OFmLk6SLO6IBPmCsoRJNvRZGkCIA+7LoBD4CW2yfhp/jOtAMp52px/hr3BRhnVcxSr9Mfu";
    private static final String OTHER = "MIIBkDCCATWgAwIBAgIUKqQI9fVKNuFEmcjMMeuTnQ+pxnwwCgYIKoZIzj0EAwIwDzENMAsGA1UECgwEdGVzdDAgFw0yNjEyMTIyMjM1NDRaGA8yMTI2MTExODIyMzU0NFowDzENMAsGA1UECgwEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCbaVAjjAmuDcT8W+s1FJUFX3Pr5YD13hROW9A4Jv4+RMhBQoi0kYhJPM5Irg1SGgctWBWTDoWJRtVn9zUFeb0+jbTBrMB0GA1UdDgQWBBTk+agQucHRFx1C+hfuSuWl9gbFWjAfBgNVHSMEGDAWgBTk+agQucHRFx1C+hfuSuWl9gbFWjAPBgNVHRMBAf8EBTADAQH/MBgGA1UdEQQRMA+CDW90aGVyLmV4YW1wbGUwCgYIKoZIzj0EAwIDSQAwRgIhAPsrTfs+DiyMMJBH9/EqzSOc2UxHEFACwcAjKzAJwj41AiEAzd2l/ZR80aKW4iKTBwEjS12ul8gpgLPf8+YKphzm3bU=";

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        server = new LocalServer();
        AppHost.pointAt(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theGameAsksForTheWifiStateIpAndSsid() throws Exception {
        AppHost.launch();
        assertFalse(LocalNetworkManager.isWifiConnected());
        assertEquals("NOT CONNECTED", LocalNetworkManager.getWifiSSIDName());
        // Before any network is set, the helpers answer "NOT CONNECTED" for the SSID and an empty
        // string for the IP.
        assertEquals("", LocalNetworkManager.getWifiIPDetails());

        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity and wifi are shadowed separately: the connected state comes from
        // ConnectivityManager, and the SSID and address come from WifiManager's connection info.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("tables");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);

        assertTrue(LocalNetworkManager.isWifiConnected());
        assertTrue(LocalNetworkManager.isWifiEnabled());
        // The expected SSID carries quotes around the name.
        assertEquals("\"tables\"", LocalNetworkManager.getWifiSSIDName());
        assertEquals("192.168.1.20", LocalNetworkManager.getWifiIPDetails());
    }

    private static SSLSession sessionWith(String certificate) throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)));
        // The proxy answers getPeerCertificates with the one decoded certificate and null for
        // every other method returning an object. The verifier under test must therefore work from
        // the peer certificates alone.
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? new Certificate[]{cert} : null);
    }

    @Test
    public void onlyACertificateNamingTheHostIsAccepted() throws Exception {
        TpgHostnameVerifier verifier = new TpgHostnameVerifier();
        // The host differs from the certificate's name only in letter case and is still accepted,
        // so the comparison ignores case.
        assertTrue(verifier.verify("GAME-ONE.example", sessionWith(GAME_ONE)));
        // a certificate for one listed host covers neither another listed host nor a subdomain
        assertFalse(verifier.verify("api.game-one.example", sessionWith(GAME_ONE)));
        assertFalse(verifier.verify("STUDIO-ONE.example", sessionWith(GAME_ONE)));
        // A host that merely ends with the certificate's name is refused, so matching is on the
        // whole label, not a suffix.
        assertFalse(verifier.verify("xgame-one.example", sessionWith(GAME_ONE)));
        assertFalse(verifier.verify("api.game-one.example", sessionWith(OTHER)));
    }

    @Test
    public void pokerCardsAreOrderedAsHandsAre() {
        // rank is value % 13 with 0 the ace, suit is value / 13
        assertEquals(Arrays.asList(18, 5, 11, 9, 2), Utils.getSortedPokerCards(new String[]{"2", "5", "9", "18", "11"}));
        // Ranks here are 2, 5, 9, 5 and 11: the pair (18 and 5) comes first, then the rest high to
        // low, 11, 9, 2.
        assertEquals(Arrays.asList(4, 16, 2, 14, 0), Utils.getSortedPokerCards(new String[]{"0", "2", "4", "14", "16"}));
        // Ranks 0, 2, 4, 1 and 3 form ace to five: the ace is placed last as the low card, giving
        // ranks 4, 3, 2, 1, 0.
        assertEquals(Arrays.asList(26, 36, 33, 31, 29), Utils.getSortedPokerCards(new String[]{"29", "33", "26", "36", "31"}));

        assertTrue(Utils.isParsable("-12"));
        // 2147483648 is one past the largest int, and it is rejected.
        assertFalse(Utils.isParsable("2147483648"));
        assertFalse(Utils.isParsable(null));
        Map<String, String> params = Utils.getMapFromURIParams(Uri.parse("https://x.example/?b=2&a=%201&b=3"));
        // A repeated key keeps its first value (b=2, not 3), %20 decodes to a space, and keys stay
        // in the order they first appear.
        assertEquals("{b=2, a= 1}", params.toString());
    }
}
