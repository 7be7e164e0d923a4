/*
 * Sends SQL and mail messages through the new and the old socket message servers and their
 * clients. It then checks, against a local MariaDB and an in-process GreenMail SMTP server, that
 * each insert landed exactly once and the mail arrived. setUp recreates a test database with one
 * table, points DMCConnection at it and starts GreenMail. Messages are hex-encoded JSON with a
 * message-type field. The helpers build raw frames, poll for mail and count matching rows.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import kz.welrelio.packages.configuration.DMCConnection;
import kz.welrelio.packages.configuration.DMCSocketMessageUtil;
import kz.welrelio.packages.email.DMCSocketEmail;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.socket.netty.address.DMCSocketNettyServerAddress;
import kz.welrelio.packages.socket.netty.client.DMCSocketNettyClient;
import kz.welrelio.packages.socket.netty.server.DMCSocketNettyServer;
import kz.welrelio.packages.socket.netty.server.data.DMCServerDataHandler;
import kz.welrelio.packages.socket.netty.server.examples.DMCSocketsLogs;
import kz.welrelio.packages.socket.netty.server.examples.DMCSocketsPools;

/** Сервер сообщений (новый и старый) и клиенты: SQL один раз, почта доставлена */
class SocketServerTest {

    static GreenMail mail;
    static Connection db;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        System.setProperty("user.dir", dir + "/bin/"); // как DMCUtils.setAppWorkDir: логи в ../log
        // The connection names no database, so it can drop and recreate the test database. A
        // MariaDB root login with an empty password must be reachable on the default port.
        db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
        db.createStatement().execute("DROP DATABASE IF EXISTS dmc_socket_test");
        db.createStatement().execute("CREATE DATABASE dmc_socket_test");
        db.createStatement().execute("CREATE TABLE dmc_socket_test.msg (NAME VARCHAR(50), VAL INT, DT DATETIME)");
        // The SQL messages name only the table msg, yet rows are counted in dmc_socket_test.msg,
        // so the server must execute them against this configured database.
        DMCConnection.get().setConfig(new HashMap<>(Map.of("database-host", "127.0.0.1", "database-port", "3306",
                "database-base", "dmc_socket_test", "database-login", "root", "database-password", ""))).connectToConfiguration();
        // Integer.getInteger reads the SMTP port from the mail.smtp.port system property, which
        // the build must set.
        mail = new GreenMail(new ServerSetup(Integer.getInteger("mail.smtp.port"), "127.0.0.1", "smtp"));
        mail.start();
    }

    @Test
    void newServerRunsEachSqlOnceAndSendsMail() throws Exception {
        int port = freePort();
        // клиент, запущенный раньше сервера, не соединен и отправляет, когда сервер поднят
        DMCSocketNettyServerAddress.setAddress("127.0.0.1", port);
        // A client created before the server fails to connect, so isSuccess is false. It still
        // queues data, and new-5 is later expected in the table once the server is up.
        DMCSocketNettyClient early = new DMCSocketNettyClient().connectToServer();
        assertFalse(early.isSuccess());
        // Pools, logs and the data handler are registered by class before serverListen starts
        // accepting.
        DMCSocketNettyServer server = DMCSocketNettyServer.get().setPort(port)
                .initializePools(DMCSocketsPools.class)
                .initializeLogs(DMCSocketsLogs.class)
                .setDataHandler(DMCServerDataHandler.class)
                .serverListen();
        early.addDataToPool(sql("new-5"));
        // The wait is chained before disconnectFromServer so the queued insert is handled first.
        early.waitForHandlingAllMessages().disconnectFromServer();
        DMCSocketNettyClient client = new DMCSocketNettyClient().connectToServer();
        assertTrue(client.isSuccess());

        // один подготовленный запрос, два выполнения с разными параметрами
        DMCSocketMessageUtil util = new DMCSocketMessageUtil().setClientSocket(client);
        // Parameter indices start at 1. The name contains single quotes, which the later check
        // doubles inside its SQL literal.
        util.setPreparedStatement("INSERT INTO msg (NAME, VAL, DT) VALUES (?, ?, ?)")
                .setStringParam(1, "new-1 'q'").setIntParam(2, 7).setDateTimeParam(3, LocalDateTime.of(2024, 1, 2, 3, 4, 5))
                .executePreparedStatement();
        // The same prepared statement is reused; null int and datetime parameters must become SQL
        // NULL.
        util.setStringParam(1, "new-2").setIntParam(2, null).setDateTimeParam(3, null).executePreparedStatement();
        util.executeStatement("INSERT INTO msg (NAME) VALUES ('new-3')");
        // CONCAT adds a literal percent sign. The check compares with =, so "new-6%" must match
        // exactly.
        util.setPreparedStatement("INSERT INTO msg (NAME) VALUES (CONCAT(?, '%'))").setStringParam(1, "new-6").executePreparedStatement();
        // The singleton mail sender is bound to this client before sendMail.
        DMCSocketEmail.get().setClientSocket(client);
        DMCSocketEmail.get().sendMail("new@dmc.test", "New subject", "New <b>body</b>");
        client.waitForHandlingAllMessages().disconnectFromServer();
        // Raw frames are sent on a new socket after the client has disconnected.
        sendUnknownThenSql(port, "new-4");

        MimeMessage m = awaitMail("New subject");
        assertEquals("new@dmc.test", m.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(m).contains("New <b>body</b>"));
        // Inside the single-quoted literals, each doubled quote stands for one quote character.
        assertOnce("NAME = 'new-1 ''q''' AND VAL = 7 AND DT = '2024-01-02 03:04:05'",
                "NAME = 'new-2' AND VAL IS NULL AND DT IS NULL", "NAME = 'new-3'", "NAME = 'new-4'", "NAME = 'new-5'", "NAME = 'new-6%'");
        server.serverShutDown();
    }

    @Test
    void oldServerRunsEachSqlOnceAndSendsMail() throws Exception {
        int port = freePort();
        // адрес старого клиента задается настройками dmc.socket.host / dmc.socket.port
        System.setProperty("dmc.socket.host", "127.0.0.1");
        System.setProperty("dmc.socket.port", String.valueOf(port));
        // Fully qualified names are needed because the old client and server share simple names
        // with the new classes imported above.
        assertFalse(new kz.welrelio.packages.socket.netty.client_old.DMCSocketNettyClient().connectToServer().isSuccess()); // сервер еще не слушает
        kz.welrelio.packages.socket.netty.server_old.DMCSocketNettyServer server =
                kz.welrelio.packages.socket.netty.server_old.DMCSocketNettyServer.get().setPort(port).serverListen();
        kz.welrelio.packages.socket.netty.client_old.DMCSocketNettyClient client =
                new kz.welrelio.packages.socket.netty.client_old.DMCSocketNettyClient().connectToServer();
        assertTrue(client.isSuccess());

        client.addMessageToPool(sql("old-1"));
        client.addMessageToPool(sql("old-2"));
        // The mail field lists two comma-separated addresses, and two recipients are expected on
        // the delivered message.
        client.addMessageToPool(DMCHex.get().encodeString("{\"message-type\":\"SOCKET_MESSAGE_EMAIL\",\"mail\":\"x@dmc.test,y@dmc.test\","
                + "\"subject\":\"Old subject\",\"body\":\"Old body\"}"));
        client.waitForHandlingAllMessages().disconnectFromServer();
        sendUnknownThenSql(port, "old-3");

        MimeMessage m = awaitMail("Old subject");
        assertEquals(2, m.getAllRecipients().length);
        assertTrue(GreenMailUtil.getBody(m).contains("Old body"));
        assertOnce("NAME = 'old-1'", "NAME = 'old-2'", "NAME = 'old-3'");
        server.serverShutDown();
    }

    // два кадра одной записью: неизвестный тип сообщения не останавливает следующее
    private static void sendUnknownThenSql(int port, String name) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // Both frames go out in one write, each wrapped in :msg-start: and :msg-end:. The
            // first has an unknown type, and the second must still execute.
            out.write((":msg-start:" + DMCHex.get().encodeString("{\"message-type\":\"NO_SUCH_TYPE\"}") + ":msg-end:"
                    + ":msg-start:" + sql(name) + ":msg-end:").getBytes());
            out.flush();
            // The pause lets the server read both frames before the socket closes.
            Thread.sleep(300);
        }
    }

    private static String sql(String name) {
        // Builds a hex-encoded SQL message whose statement inserts only NAME, with the name
        // spliced into the quoted literal.
        return DMCHex.get().encodeString("{\"message-type\":\"SOCKET_MESSAGE_SQL\",\"sql\":\"INSERT INTO msg (NAME) VALUES ('" + name + "')\"}");
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 seconds. fail throws, and its generic return type
     * lets it stand in a return.
     */
    private static MimeMessage awaitMail(String subject) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (MimeMessage m : mail.getReceivedMessages()) {
                if (subject.equals(m.getSubject())) {
                    return m;
                }
            }
            Thread.sleep(100);
        }
        return fail("нет письма " + subject);
    }

    // каждая строка ровно один раз (повторные выполнения пришли бы сразу за первым)
    private static void assertOnce(String... wheres) throws Exception {
        // First waits up to about 20 seconds per condition until at least one row exists. After
        // one more second, each condition must count exactly 1.
        for (String where : wheres) {
            for (int i = 0; i < 200 && count(where) == 0; i++) {
                Thread.sleep(100);
            }
        }
        Thread.sleep(1000);
        for (String where : wheres) {
            assertEquals(1, count(where), where);
        }
    }

    private static int count(String where) throws Exception {
        // The condition is appended to the query text, so callers pass complete SQL predicates.
        try (ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM dmc_socket_test.msg WHERE " + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, which is read before the socket closes.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
