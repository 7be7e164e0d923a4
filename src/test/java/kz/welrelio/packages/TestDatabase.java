package kz.welrelio.packages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import kz.welrelio.packages.configuration.DMCConfigFile;
import kz.welrelio.packages.configuration.DMCConnection;

/** Test support: the local MariaDB with the shipped schema and settings. */
public class TestDatabase {

    /** port of the MariaDB under test (the machine's 3306 unless DMC_TEST_DB_PORT says otherwise) */
    public static final String PORT = System.getenv().getOrDefault("DMC_TEST_DB_PORT", "3306");

    /**
     * getResource returns null for a missing name. new File(URI) accepts only file: URIs, so a
     * resource inside a jar fails.
     */
    public static File resource(String name) throws Exception {
        return new File(TestDatabase.class.getResource("/" + name).toURI());
    }

    /** drops and loads the shipped schema afresh */
    public static void loadSchema() throws Exception {
        // Needs the mariadb client on PATH. The schema is fed on stdin as root with no password.
        Process p = new ProcessBuilder("mariadb", "-h127.0.0.1", "-P" + PORT, "-uroot")
                .redirectInput(resource("schema.sql")).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("schema.sql: " + out);
    }

    /** the shipped database.conf, pointed at the port under test */
    public static HashMap<String, String> config() throws Exception {
        HashMap<String, String> config = DMCConfigFile.get().readConfigFile(resource("configuration/database.conf").getPath()).getConfig();
        config.put("database-port", PORT);
        return config;
    }

    /** copies the shipped .conf files into dir/configuration/ (where programs look, two levels above their folder) */
    public static Path configurationFolder(Path dir) throws Exception {
        Path conf = Files.createDirectories(dir.resolve("configuration"));
        for (String name : new String[]{"database.conf", "paths.conf"}) {
            String text = Files.readString(resource("configuration/" + name).toPath());
            // Only the exact text "database-port 3306" is replaced. Any other spacing leaves the
            // port unchanged.
            Files.writeString(conf.resolve(name), text.replace("database-port 3306", "database-port " + PORT));
        }
        return conf;
    }

    public static DMCConnection connectConfiguration() throws Exception {
        return DMCConnection.get().setConfig(config()).connectToConfiguration();
    }

    /** plain JDBC, for setting up and checking rows */
    public static Connection jdbc() throws Exception {
        // Connects to the DMC database that schema.sql creates.
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + PORT + "/DMC", "root", "");
    }
}
