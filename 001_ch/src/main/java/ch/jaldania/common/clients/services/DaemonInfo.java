package ch.jaldania.common.clients.services;

import java.net.InetAddress;

/**
 * Address of the daemon on this machine, always on the loopback interface.
 */
public class DaemonInfo {
    private static final String DAEMON_PORT_PROPERTY = "client-port";
    private final String url;
    private final int port;

    public DaemonInfo() {
        this(calculatePort());
    }

    public DaemonInfo(int port) {
        this.port = port;
        this.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/";
    }

    private static int calculatePort() {
        // The system property "client-port" overrides 58300; a non-numeric value throws
        // NumberFormatException when the object is built.
        return Integer.parseInt(System.getProperty(DAEMON_PORT_PROPERTY, String.valueOf(58300)));
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "DaemonInfo{" +
                url +
                '}';
    }
}
