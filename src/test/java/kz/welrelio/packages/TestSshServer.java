package kz.welrelio.packages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/** Test support: an SSH server (Apache MINA SSHD) on loopback, trusted through home/.ssh/known_hosts. */
public class TestSshServer {

    /** user "dmc" with the given password; setup adds the command factory or the SFTP subsystem */
    public static SshServer start(Path home, String password, Consumer<SshServer> setup) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // The host key is generated into home/host.key and reused by later starts with the same
        // home.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("host.key")));
        sshd.setPasswordAuthenticator((user, pass, session) -> "dmc".equals(user) && password.equals(pass));
        // setup runs before start, so its factories are in place before the server accepts
        // connections.
        setup.accept(sshd);
        sshd.start();
        // Written after start, so getPort gives the bound port. A non-22 port needs the
        // [host]:port form.
        Files.writeString(Files.createDirectories(home.resolve(".ssh")).resolve("known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " "
                + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        // user.home is JVM-wide, so every later SSH client in this JVM reads this known_hosts.
        System.setProperty("user.home", home.toString());
        return sshd;
    }
}
