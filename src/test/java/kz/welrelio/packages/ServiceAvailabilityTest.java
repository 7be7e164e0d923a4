/*
 * Tests DMCServiceAvailabilityChecker against itself on the loopback interface. A client must
 * report no connection while nothing listens. A checker in listening mode then accepts two clients
 * on a background thread, and both must report a connection. The test is skipped when the fixed
 * port is already taken.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import kz.welrelio.packages.sac.DMCServiceAvailabilityChecker;

/** Проверка доступности сервиса (порт 9191 задан в классе) */
class ServiceAvailabilityTest {

    /**
     * Binds the port and releases it at once; any exception counts as busy.
     */
    private static boolean portFree() {
        try (ServerSocket s = new ServerSocket(9191, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void connectedWithListenerAndNotWithout() throws Exception {
        assumeTrue(portFree(), "port 9191 is busy");
        assertFalse(new DMCServiceAvailabilityChecker().setHost("127.0.0.1").isConnected());

        DMCServiceAvailabilityChecker service = new DMCServiceAvailabilityChecker();
        service.listen();
        // aceptClient is called twice, once for each client created below. Exceptions are
        // swallowed so the thread always ends.
        Thread acceptor = new Thread(() -> {
            try {
                service.aceptClient();
                service.aceptClient();
            } catch (Exception ignored) {
            }
        });
        acceptor.start();

        DMCServiceAvailabilityChecker client = new DMCServiceAvailabilityChecker().setHost("127.0.0.1");
        // Two calls on the same client must both report true.
        assertTrue(client.isConnected());
        assertTrue(client.isConnected());

        // новое соединение читается своим потоком
        DMCServiceAvailabilityChecker reconnected = new DMCServiceAvailabilityChecker().setHost("127.0.0.1");
        assertTrue(reconnected.reconnect());
        // reconnect opens a fresh connection, and waitIsConnected must then confirm it.
        assertTrue(reconnected.waitIsConnected());
        // The timeout keeps a missing second accept from hanging the test.
        acceptor.join(5000);
    }
}
