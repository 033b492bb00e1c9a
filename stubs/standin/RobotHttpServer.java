/*
 * A plain stand-in for the robot's HTTP control server, written for this project's tests and
 * example: it answers the commands the library sends to port 8080 by changing the robot's state.
 *
 * Rules: GET or POST of /gmappingAppStart, /gmappingImuAppStart, /navigationAppStart or
 * /navigationImuAppStart starts that app (the robot runs one app at a time, so starting one stops
 * the other; the Imu variants also switch the IMU on, the others switch it off); the four *Stop
 * commands stop it; /gmappingAppSaveMap<name> and /gmappingImuAppSaveMap<name> add a map of that
 * (URL-decoded) name to the robot's map store, 400 when the name is empty. Each known command is
 * answered 200 with a short text; any other path gets 404, any other verb 405.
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

/**
 * The control server; its state lives in the {@link RobotStandIn} it is given.
 */
public class RobotHttpServer {

    private static final String GMAPPING_SAVE = "gmappingAppSaveMap";
    private static final String GMAPPING_IMU_SAVE = "gmappingImuAppSaveMap";

    private final HttpServer server;
    private final RobotStandIn robot;

    private RobotHttpServer(HttpServer server, RobotStandIn robot) {
        this.server = server;
        this.robot = robot;
    }

    /** Starts answering on host:port for robot; throws when the port is taken. */
    public static RobotHttpServer start(String host, int port, RobotStandIn robot) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        RobotHttpServer control = new RobotHttpServer(server, robot);
        server.createContext("/", control::handle);
        server.start();
        return control;
    }

    /** Stops the server and frees its port. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"POST".equals(method)) {
                send(exchange, HttpURLConnection.HTTP_BAD_METHOD, "method not allowed");
                return;
            }
            String command = exchange.getRequestURI().getPath().substring(1);
            String answer = run(command);
            if (answer == null) {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "unknown command");
            } else if (answer.isEmpty()) {
                send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "no map name");
            } else {
                send(exchange, HttpURLConnection.HTTP_OK, answer);
            }
        } finally {
            exchange.close();
        }
    }

    /** Runs one command: its answer, "" for a save without a name, null for an unknown command. */
    private String run(String command) {
        switch (command) {
            case "gmappingAppStart":
                return robot.startApp(true, false);
            case "gmappingImuAppStart":
                return robot.startApp(true, true);
            case "gmappingAppStop":
            case "gmappingImuAppStop":
                return robot.stopApp(true);
            case "navigationAppStart":
                return robot.startApp(false, false);
            case "navigationImuAppStart":
                return robot.startApp(false, true);
            case "navigationAppStop":
            case "navigationImuAppStop":
                return robot.stopApp(false);
            default:
                break;
        }
        String name = null;
        if (command.startsWith(GMAPPING_IMU_SAVE)) {
            name = command.substring(GMAPPING_IMU_SAVE.length());
        } else if (command.startsWith(GMAPPING_SAVE)) {
            name = command.substring(GMAPPING_SAVE.length());
        }
        if (name == null) {
            return null;
        }
        if (name.isEmpty()) {
            return "";
        }
        return "map " + name + " saved as " + robot.saveMap(name);
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
