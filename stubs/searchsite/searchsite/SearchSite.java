/*
 * Stand-in for the article search site that the app's URLs name, which can't be reached here: a
 * small HTTP server on 127.0.0.1 that the JVM reaches as its HTTP proxy, so that no URL in the app
 * changes. GET .../m/pubmed/?term=T answers a result page whose count, between the markers that
 * the app cuts it out with, is the number of articles (lines) of its data file that hold every
 * word of T, URL-decoded and case-insensitive, written with separators from a thousand on
 * ("1,234"). The file is read again on each request. Any other path gets a plain page without a
 * count.
 */
package searchsite;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public class SearchSite implements Closeable {

    public static final Path ARTICLES = Paths.get("stubs/searchsite/articles.txt");

    private final Path articles;
    private final ServerSocket server;
    private final Thread serving;

    public SearchSite(Path articles) throws IOException {
        this.articles = articles;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        serving = new Thread(this::serve, "search-site");
        serving.setDaemon(true);
        serving.start();
    }

    /** Sends the JVM's plain HTTP requests, whatever their host, through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    /**
     * Returns once the serving thread has ended: until its pending accept is woken, the socket may
     * still take a connection, so a request sent right after close could yet be answered.
     */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            serving.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                // closed, or a request cut short: wait for the next one
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        // The JDK's client sends a space in the query raw, so the target runs to the last " HTTP/".
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(" HTTP/"))
                .replaceFirst("^http://[^/]*", "");
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        String term = null;
        if (query >= 0) {
            for (String parameter : target.substring(query + 1).split("&")) {
                if (parameter.startsWith("term="))
                    term = parameter.substring(5);
            }
        }
        String body = path.endsWith("/m/pubmed/") && term != null
                ? "<html><body><h2>Search results</h2><p>Results: <b>" + String.format(Locale.US, "%,d", count(decode(term)))
                        + "</b> articles</p></body></html>"
                : "<html><body><h2>Search</h2></body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String decode(String term) {
        try {
            return URLDecoder.decode(term, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return term;
        }
    }

    private int count(String term) throws IOException {
        String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        int count = 0;
        for (String article : Files.readAllLines(articles, StandardCharsets.UTF_8)) {
            String text = article.toLowerCase(Locale.ROOT);
            boolean all = !text.isEmpty();
            for (String word : words)
                all &= text.contains(word);
            if (all)
                count++;
        }
        return count;
    }
}
