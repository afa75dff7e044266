// Stand-in for Facebook's web servers, which can't be had here. An HTTPS server on 127.0.0.1:443
// (the JVM's hosts file points the facebook.com names here; the key is the trust store's) that
// answers the connectivity check and serves the mbasic friends pages, built from the friends list
// file that the system property "facebook.friends" names: one friend a line, "id|name", with an
// empty id for a deactivated account. The pages go only to a request with the session cookie
// (c_user); others get the sign-in page.
package facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FacebookServer implements HttpHandler {
    public static final String FRIENDS_SETTING = "facebook.friends";
    static final int PAGE_SIZE = 10;
    private static HttpsServer server;

    /** Starts the server once; where another copy already serves the port, that one is used. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new FacebookServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        int status = 200;
        String body;
        if (path.equals("/")) {
            body = "<html><body>Facebook</body></html>";
        } else if (!path.equals("/me/friends")) {
            status = 404;
            body = "<html><body>Not found</body></html>";
        } else if (cookie == null || !cookie.contains("c_user=")) {
            body = "<html><body><form action=\"/login.php\" method=\"post\"><input name=\"email\">"
                    + "<input name=\"pass\" type=\"password\"></form></body></html>";
        } else {
            String query = exchange.getRequestURI().getQuery();
            int start = query != null && query.startsWith("startindex=") ? Integer.parseInt(query.substring(11)) : 0;
            body = friendsPage(readFriends(), start);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String[]> readFriends() throws IOException {
        List<String[]> friends = new ArrayList<>();
        String file = System.getProperty(FRIENDS_SETTING);
        if (file != null) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (line.contains("|")) {
                    friends.add(line.split("\\|", 2));
                }
            }
        }
        return friends;
    }

    /** One page of friends from start: the count, the friends, then the next page's link or the footer. */
    static String friendsPage(List<String[]> friends, int start) {
        StringBuilder page = new StringBuilder("<html><head><title>Friends</title></head><body>")
                .append("<div><a href=\"/findfriends/browser/\">Find Friends</a></div>")
                .append("<h3 class=\"bx by\">Friends (").append(friends.size()).append(")</h3>")
                .append("<div><a href=\"/privacyx/selector/?privacy=friends\">Friends list privacy</a></div>");
        int end = Math.min(start + PAGE_SIZE, friends.size());
        for (String[] friend : friends.subList(start, end)) {
            String id = friend[0], name = escape(friend[1]);
            if (id.isEmpty()) {
                page.append("<div><a>").append(name).append("</a></div>");
            } else if (id.matches("\\d+")) {
                page.append("<div><a href=\"/profile.php?id=").append(id).append("&amp;fref=fr_tab\">").append(name).append("</a></div>");
            } else {
                page.append("<div><a href=\"/").append(id).append("?fref=fr_tab\">").append(name).append("</a></div>");
            }
        }
        if (end < friends.size()) {
            page.append("<div id=\"m_more_friends\"><a href=\"/me/friends?startindex=").append(end)
                    .append("\"><span>See more friends</span></a></div>");
        } else {
            page.append("<div><a href=\"/language.php\">English (UK)</a></div>");
        }
        return page.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
