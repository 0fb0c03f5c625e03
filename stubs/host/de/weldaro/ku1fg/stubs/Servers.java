// Starts the two stand-in servers (MapServer, RegistrationServer) over HTTPS on localhost with the
// key pair in stubs/ (stubs/localhost.key and the app's assets/ certificate), and points the
// Config addresses at them. Run on its own, it serves on ports 8443 (map) and 8444 (registration).
package de.weldaro.ku1fg.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import de.weldaro.ku1fg.utility.Config;

public class Servers {

    /**
     * Public so a caller can read the registrations the app has sent.
     */
    public final RegistrationServer registration = new RegistrationServer();
    private final HttpsServer mapServer;
    private final HttpsServer registrationServer;

    /**
     * One TLS context serves both servers. A port of 0 lets the system choose a free port, which
     * the address methods then report. Both file paths are relative to the working directory.
     */
    public Servers(int mapPort, int registrationPort) throws Exception {
        SSLContext tls = tls();
        mapServer = https(tls, mapPort, new MapServer("stubs/mapdata.json"));
        registrationServer = https(tls, registrationPort, registration);
    }

    /**
     * Reads the port actually bound, so the address is right for port 0 too.
     */
    public String mapAddress() {
        return "https://localhost:" + mapServer.getAddress().getPort();
    }

    public String registrationAddress() {
        return "https://localhost:" + registrationServer.getAddress().getPort();
    }

    /** Points every Config address at these stand-ins, keeping each address's path and query. */
    public void pointConfigHere() {
        pointConfigAt(mapAddress(), registrationAddress());
    }

    public static void pointConfigAt(String map, String registration) {
        Config.URL_WARN_GEOSERVER = Config.URL_WARN_GEOSERVER.replaceFirst("^https://[^/]+", map);
        Config.URL_PROOF_GEOSERVER = Config.URL_PROOF_GEOSERVER.replaceFirst("^https://[^/]+", map);
        Config.URL_LK_GEOSERVER = Config.URL_LK_GEOSERVER.replaceFirst("^https://[^/]+", map);
        Config.URL_PLZ_GEOSERVER = Config.URL_PLZ_GEOSERVER.replaceFirst("^https://[^/]+", map);
        Config.URL_LK_WITH_CITY_GEOSERVER = Config.URL_LK_WITH_CITY_GEOSERVER.replaceFirst("^https://[^/]+", map);
        Config.URL_LK_WITH_WARNCELLID_GEOSERVER = Config.URL_LK_WITH_WARNCELLID_GEOSERVER.replaceFirst("^https://[^/]+", map);
        Config.URL_REG_TOKEN = Config.URL_REG_TOKEN.replaceFirst("^https://[^/]+", registration);
    }

    /**
     * A delay of 0 stops each server without waiting for exchanges in progress.
     */
    public void stop() {
        mapServer.stop(0);
        registrationServer.stop(0);
    }

    private static HttpsServer https(SSLContext tls, int port, HttpHandler handler) throws Exception {
        // Bound to the loopback address only; a backlog of 0 takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The root context sends every path to the one handler, which routes by path itself.
        server.createContext("/", handler);
        // A cached pool lets requests that arrive together run on separate threads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static SSLContext tls() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/localhost.key")), StandardCharsets.US_ASCII);
        // Drops the PEM BEGIN and END lines; the MIME decoder skips line breaks. The key must be
        // RSA in PKCS#8 form, as PKCS8EncodedKeySpec requires.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        Certificate certificate;
        // The served certificate is the one in the app's assets under Config.MAPS_CERTIFIKAT. Its
        // public key must match the private key above, or handshakes fail.
        try (InputStream in = new FileInputStream("src/main/assets/" + Config.MAPS_CERTIFIKAT)) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which setKeyEntry needs.
        keyStore.load(null, null);
        // The empty password set on the entry here must match the one passed to init below.
        keyStore.setKeyEntry("localhost", key, new char[0], new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * main returns at once; the servers' non-daemon threads keep the JVM running.
     */
    public static void main(String[] args) throws Exception {
        Servers servers = new Servers(8443, 8444);
        System.out.println("Map server " + servers.mapAddress() + ", registration server "
                + servers.registrationAddress() + " (Ctrl-C ends them)");
    }
}
