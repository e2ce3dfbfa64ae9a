// Part of the stand-in backend used by the tests and the start command, in place of the operator's
// servers. The live socket (socket.io, Engine.IO v4, served by netty-socketio) on its own port next
// to the HTTP server: a device joins the room of the subscription_id it connects with, and the
// backend tells that room when the subscription's data changes.
package stubs.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import java.util.Map;

final class LiveSocket {
    private final SocketIOServer server;

    LiveSocket(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // A run just before may leave connections to this port waiting to close.
        config.getSocketConfig().setReuseAddress(true);
        // Plain frames: on a VM that calls itself Dalvik (the tests' host) Netty compresses with
        // JZlib, which is not on the class path, and no frame would leave.
        config.setWebsocketCompression(false);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            String subscription = client.getHandshakeData().getSingleUrlParam("subscription_id");
            if (subscription != null) client.joinRoom(subscription);
        });
        server.start();
    }

    /** RELOAD_CHANNEL, RELOAD_PROFILE, or RELOAD_EXTRAS with the token of the session that made the change. */
    void emit(String subscription, String event, String transmitter) {
        if (subscription == null) return;
        if (transmitter == null) server.getRoomOperations(subscription).sendEvent(event);
        else server.getRoomOperations(subscription).sendEvent(event, Map.of("signal_transmitter", transmitter));
    }

    int clients(String subscription) { return server.getRoomOperations(subscription).getClients().size(); }

    void stop() { server.stop(); }
}
