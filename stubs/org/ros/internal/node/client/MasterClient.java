/* Stand-in for rosjava's master client: a small replacement written for this project. */

package org.ros.internal.node.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ros.exception.RosRuntimeException;
import org.ros.namespace.GraphName;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Calls a ROS master over XML-RPC (HTTP POST). */
public class MasterClient {
    private static final int TIMEOUT_MILLIS = 5000;

    private final URI masterUri;

    public MasterClient(URI masterUri) {
        this.masterUri = masterUri;
    }

    /**
     * The master's own URI, from its getUri(caller_id) method.
     *
     * @throws RosRuntimeException when nothing answers, HTTP fails, the reply is a fault or its status is not 1
     */
    public String getUri(GraphName callerId) {
        // This stub returns the master's URI as a plain String and throws when the status is not
        // 1. rosjava's MasterClient.getUri instead returns a Response that wraps a URI.
        List<String> reply = call("getUri", callerId.toGlobal().toString());
        if (reply.size() < 3) {
            throw new RosRuntimeException("Malformed getUri reply from " + masterUri);
        }
        if (!reply.get(0).trim().equals("1")) {
            throw new RosRuntimeException("Master " + masterUri + " refused getUri: " + reply.get(1));
        }
        return reply.get(2);
    }

    /** Posts a call with string parameters and returns the reply array's values as text. */
    private List<String> call(String method, String... params) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>")
                .append(method).append("</methodName><params>");
        for (String param : params) {
            body.append("<param><value><string>").append(escape(param)).append("</string></value></param>");
        }
        byte[] request = body.append("</params></methodCall>").toString().getBytes(StandardCharsets.UTF_8);
        byte[] response;
        try {
            HttpURLConnection connection = (HttpURLConnection) masterUri.toURL().openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request);
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new RosRuntimeException("Master " + masterUri + " answered HTTP " + status);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    response = bytes.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new RosRuntimeException(e);
        }
        return parse(response);
    }

    private List<String> parse(byte[] response) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(response));
        } catch (Exception e) {
            throw new RosRuntimeException(e);
        }
        if (document.getElementsByTagName("fault").getLength() > 0) {
            StringBuilder fault = new StringBuilder();
            for (int i = 0; i < document.getElementsByTagName("member").getLength(); i++) {
                Element member = (Element) document.getElementsByTagName("member").item(i);
                fault.append(' ').append(member.getElementsByTagName("name").item(0).getTextContent()).append('=')
                        .append(member.getElementsByTagName("value").item(0).getTextContent().trim());
            }
            throw new RosRuntimeException("Master " + masterUri + " answered a fault:" + fault);
        }
        if (document.getElementsByTagName("data").getLength() == 0) {
            throw new RosRuntimeException("Master " + masterUri + " answered no array");
        }
        List<String> values = new ArrayList<>();
        for (Node n = document.getElementsByTagName("data").item(0).getFirstChild(); n != null;
                n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("value")) {
                values.add(n.getTextContent());
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
