// Stand-in for the dictionary content server: serves the record files (REC_2 ...) and sounds
// that the app does not ship, from a local folder, over HTTP on the loopback address only.
// Layout of the folder: <encoded dictionary id>/<file>, e.g. stubs/content/english/REC_2, and the
// bulk notification's offer page, offer.html.
// Start: java stubs/com/fenlerel/stubs/ContentServer.java stubs/content 8765
package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A small file server: GET and HEAD of /&lt;path&gt; answer the file at &lt;folder&gt;/&lt;path&gt;
 * (404 when there is none or the path leaves the folder). Port 0 picks a free port; see getPort.
 */
public final class ContentServer {

    private final File root;
    private final HttpServer server;

    public ContentServer(File folder, int port) throws IOException {
        this.root = folder.getCanonicalFile();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base address to put in the app's setting content_server_url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            ex.getResponseHeaders().set("Content-Type",
                    file.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            ex.sendResponseHeaders(200, length == 0 ? -1 : length);
            try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** args: folder (default stubs/content), port (default 8765). */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        ContentServer s = new ContentServer(folder, port);
        s.start();
        System.out.println("Content server on " + s.getBaseUrl() + " serving " + s.root);
    }
}
