package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app reaches, which can't be had here: the three card sites
 * (profiles.example, cards.example, www.legacy-site.example) and the vendor server
 * (vendor-updates.example). It listens on this machine on ports 80 (http) and 443 (https, with a
 * self-signed certificate that keytool makes on first start); stubs/hosts maps the names here and
 * the run trusts the certificate through javax.net.ssl.trustStore.
 *
 * It serves card pages and images made from the cards a run gives it (addCard), answers the
 * version query with the answer it is given (setVersionAnswer), and keeps every body
 * posted to the vendor server (received). Anything it does not know gets 404.
 */
public final class StandInServers {
    public static final String PROFILE = "profile";
    public static final String CARD = "card";
    public static final String LEGACY = "legacy";

    private static final String PASSWORD = "standin";
    private static final Map<String, String[]> cards = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    private static volatile String versionAnswer;
    private static boolean started;

    private StandInServers() {
    }

    /** Starts both listeners once per JVM; the key store path comes from standin.keystore. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        File keyStoreFile = new File(System.getProperty("standin.keystore", "target/stubs/standin.p12"));
        if (!keyStoreFile.exists()) {
            keyStoreFile.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=standin", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD, "-ext",
                    "SAN=dns:profiles.example,dns:cards.example,dns:www.legacy-site.example,dns:vendor-updates.example")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandInServers::handle);
            server.start();
        }
        started = true;
    }

    /** Forgets the cards, the version answer and what was posted. */
    public static void reset() {
        cards.clear();
        images.clear();
        posts.clear();
        versionAnswer = null;
    }

    /**
     * Puts a card on one of the sites: PROFILE, CARD or LEGACY. endDate is the service period's
     * end, yyyyMMdd.
     */
    public static void addCard(String site, String id, String companyName, byte[] image, String endDate) {
        cards.put(id, new String[] {site, companyName, endDate});
        images.put(id, image);
    }

    /** The version answer's first line, for example "OK-USAF47"; null answers 404. */
    public static void setVersionAnswer(String answer) {
        versionAnswer = answer;
    }

    /** The bodies posted to a vendor server path, oldest first. */
    public static List<String> received(String path) {
        List<String> bodies = posts.get(path);
        return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://";
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer = null;
        if (host.equals("vendor-updates.example") && exchange.getRequestMethod().equals("POST")) {
            posts.computeIfAbsent(path, p -> new ArrayList<>()).add(new String(body, StandardCharsets.UTF_8));
            if (path.equals("/cardapp/QueryLatestVersion/")) {
                answer = versionAnswer == null ? null : versionAnswer.getBytes(StandardCharsets.UTF_8);
            } else {
                answer = "OK".getBytes(StandardCharsets.UTF_8);
            }
        } else if (exchange.getRequestMethod().equals("GET")) {
            answer = cardSite(scheme + host, host, path);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /** A page or image of a card that is on the site asked for, or null. */
    private static byte[] cardSite(String origin, String host, String path) {
        String site;
        String prefix;
        String pageEnd;
        if (host.equals("profiles.example")) {
            site = PROFILE;
            prefix = "/";
            pageEnd = "/";
        } else if (host.equals("cards.example")) {
            site = CARD;
            prefix = "/card/";
            pageEnd = "/";
        } else if (host.equals("www.legacy-site.example")) {
            site = LEGACY;
            prefix = "/card/";
            pageEnd = ".html";
        } else {
            return null;
        }
        if (!path.startsWith(prefix)) {
            return null;
        }
        String rest = path.substring(prefix.length());
        String imageEnd = pageEnd.equals("/") ? "/image.jpg" : ".jpg";
        boolean isImage = rest.endsWith(imageEnd);
        String id = isImage ? rest.substring(0, rest.length() - imageEnd.length())
                : rest.endsWith(pageEnd) ? rest.substring(0, rest.length() - pageEnd.length()) : null;
        String[] card = id == null ? null : cards.get(id);
        if (card == null || !card[0].equals(site)) {
            return null;
        }
        if (isImage) {
            return images.get(id);
        }
        String imageUrl = origin + prefix + id + imageEnd;
        String page = "<html>\n<head>\n<meta property=\"applisend:serviceperiod\" content=\"" + card[2] + "\">\n";
        if (site.equals(LEGACY)) {
            page += "</head>\n<body>\n<div class=\"logo_preview preview enable\" id=\"logo_preview\"><img src=\""
                    + imageUrl + "\"></div>\n<div class=\"company_preview\"><span>" + card[1] + "</span></div>\n";
        } else {
            page += "<meta property=\"applisend:companyname\" content=\"" + card[1] + "\">\n"
                    + "<meta property=\"applisend:companyimageurl\" content=\"" + imageUrl + "\">\n</head>\n<body>\n";
        }
        return (page + "</body>\n</html>\n").getBytes(StandardCharsets.UTF_8);
    }
}
