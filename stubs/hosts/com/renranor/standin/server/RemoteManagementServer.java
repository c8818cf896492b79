/*
 * Stand-in for the remote-management server, which can't be had here: written for this project's
 * tests and start. It keeps the drives registered through create_drive and answers
 * retrieve_drive_admin_password, with no password for a drive that isn't registered, on 127.0.0.1
 * (the BASE_URL string resource points here). A request without a login is refused.
 * A plain ServerSocket reads the requests, because the app sends a raw '|' in its query strings,
 * which the JDK's HttpServer refuses.
 */
package com.renranor.standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteManagementServer {
    /** The port of BASE_URL. */
    public static final int PORT = 8089;

    /** A registered drive, as create_drive received it. */
    public static final class Drive {
        public final String serial;
        public final String deviceId;
        public final String adminPassword;
        public final String login;

        Drive(String serial, String deviceId, String adminPassword, String login) {
            this.serial = serial;
            this.deviceId = deviceId;
            this.adminPassword = adminPassword;
            this.login = login;
        }
    }

    private final Map<String, Drive> drives = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;

    public RemoteManagementServer() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread thread = new Thread(this::serve, "remote-management-server");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** Registers a drive as an earlier create_drive would have. */
    public void register(String serial, String deviceId, String adminPassword) {
        drives.put(serial, new Drive(serial, deviceId, adminPassword, ""));
    }

    /** The drive registered under the serial, or null. */
    public Drive lookup(String serial) {
        return drives.get(serial);
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String[] requestLine = in.readLine().split(" ");
                while (!in.readLine().isEmpty()) {
                    // Headers: nothing in them is needed.
                }
                String target = requestLine[1];
                int query = target.indexOf('?');
                String path = query < 0 ? target : target.substring(0, query);
                String xml = answer(path, parameters(query < 0 ? "" : target.substring(query + 1)));
                byte[] body = xml.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // A closed socket ends the loop; a broken request only loses its answer.
            }
        }
    }

    private String answer(String path, Map<String, String> p) {
        String driveInfo = p.getOrDefault("driveInfo", "");
        String serial = driveInfo.substring(driveInfo.indexOf('|') + 1);
        if (p.getOrDefault("login", "").isEmpty()) {
            return xml(false, "Login failed", "", "");
        }
        if (path.endsWith("/create_drive")) {
            drives.put(serial, new Drive(serial, p.get("deviceID"), p.get("driveAdminPassword"), p.get("login")));
            return xml(true, "Drive " + serial + " registered", "", "");
        }
        if (path.endsWith("/retrieve_drive_admin_password")) {
            Drive drive = drives.get(serial);
            return drive == null ? xml(true, "Drive " + serial + " is not registered", "", "")
                    : xml(true, "", drive.deviceId, drive.adminPassword);
        }
        return xml(false, "Unknown request " + path, "", "");
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static String xml(boolean ok, String message, String deviceId, String password) {
        return "<Response><Ok>" + ok + "</Ok><Message>" + escape(message) + "</Message><DeviceId>" + escape(deviceId)
                + "</DeviceId><Password>" + escape(password) + "</Password></Response>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
