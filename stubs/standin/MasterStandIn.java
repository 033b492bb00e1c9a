/*
 * A plain stand-in for the robot's ROS master, written for this project's tests and example: an
 * XML-RPC server on a given loopback address that answers only what MasterClient asks.
 *
 * Rules: a POST whose methodCall is getUri(caller_id) gets [1, "", "http://host:port/"]; a
 * well-formed call of any other method gets [-1, "unknown method", 0]; a body that is no methodCall,
 * or getUri without exactly one parameter, gets an XML-RPC fault; other HTTP verbs get 405.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The master stand-in. {@link RobotStandIn#start} starts one on port 11311; it can also run alone.
 */
public class MasterStandIn {

    private static final Pattern METHOD_NAME = Pattern.compile("<methodName>\\s*([^<\\s]+)\\s*</methodName>");
    private static final Pattern PARAM = Pattern.compile("<param>");

    private final HttpServer server;
    private final String uri;

    private MasterStandIn(HttpServer server, String uri) {
        this.server = server;
        this.uri = uri;
    }

    /**
     * Starts answering on host:port, for example ("127.0.0.1", 11311); throws when the port is taken.
     */
    public static MasterStandIn start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        MasterStandIn master = new MasterStandIn(server, "http://" + host + ":" + port + "/");
        server.createContext("/", master::handle);
        server.start();
        return master;
    }

    /** The master URI this stand-in answers on, e.g. "http://127.0.0.1:11311/". */
    public String getUri() {
        return uri;
    }

    /** Stops the server and frees its port. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
                return;
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    private String answer(String body) {
        Matcher name = METHOD_NAME.matcher(body);
        if (!body.contains("<methodCall>") || !name.find()) {
            return fault(-32700, "not an XML-RPC methodCall");
        }
        if (!"getUri".equals(name.group(1))) {
            return reply("<value><i4>-1</i4></value><value><string>unknown method</string></value>"
                    + "<value><i4>0</i4></value>");
        }
        int params = 0;
        for (Matcher m = PARAM.matcher(body); m.find(); ) {
            params++;
        }
        if (params != 1) {
            return fault(-32602, "getUri takes one parameter (caller_id)");
        }
        return reply("<value><i4>1</i4></value><value><string></string></value>"
                + "<value><string>" + uri + "</string></value>");
    }

    private static String reply(String arrayValues) {
        return "<?xml version=\"1.0\"?>\n<methodResponse><params><param><value><array><data>"
                + arrayValues + "</data></array></value></param></params></methodResponse>\n";
    }

    private static String fault(int code, String message) {
        return "<?xml version=\"1.0\"?>\n<methodResponse><fault><value><struct>"
                + "<member><name>faultCode</name><value><int>" + code + "</int></value></member>"
                + "<member><name>faultString</name><value><string>" + message + "</string></value></member>"
                + "</struct></value></fault></methodResponse>\n";
    }
}
