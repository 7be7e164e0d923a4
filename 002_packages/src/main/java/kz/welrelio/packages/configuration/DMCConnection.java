package kz.welrelio.packages.configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

public class DMCConnection {

    private static DMCConnection ourInstance = null;

    private Connection connection = null;

    private HashMap<String, String> config = null;

    public static DMCConnection get() {
        if (ourInstance == null) ourInstance = new DMCConnection();
        return ourInstance;
    }

    public DMCConnection setConfig(HashMap<String, String> config) {

        this.config = config;

        return this;
    }

    private String getValue(String key) {

        return config.get(key);
    }

    public DMCConnection connectToConfiguration() throws ClassNotFoundException, SQLException {

        String controlUrl;
        Properties properties = null;

        Class.forName("com.mysql.jdbc.Driver");

        properties = new Properties();
        properties.setProperty("user", getValue("database-login"));
        properties.setProperty("password", getValue("database-password"));
        properties.setProperty("useUnicode", "true");
        properties.setProperty("characterEncoding", "cp1251");

        controlUrl = "jdbc:mysql://" + getValue("database-host") + ":" + getValue("database-port") + "/" + getValue("database-base");

        connection = DriverManager.getConnection(controlUrl, properties);
        connection.setAutoCommit(true);

        return this;
    }

    public Connection getConnection() {

        return connection;
    }
}
