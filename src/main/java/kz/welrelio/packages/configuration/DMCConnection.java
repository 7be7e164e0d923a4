/*
 * Keeps one shared connection to the MariaDB configuration database alive. connectToConfiguration,
 * run after either setConfig, opens the connection and one Statement, sets
 * @DMC_SYSTEM_DISABLED_TRIGGERS to 1 for the session, and on the first call starts
 * ConnectConfiguration on a one-thread pool. That task runs "SELECT 1" in a loop and calls
 * connectToConfiguration again when the query fails; the volatile flags are shared with that
 * thread.
 */
package kz.welrelio.packages.configuration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolCommon;
import kz.welrelio.packages.utils.DMCSleep;

public class DMCConnection {
	private static DMCConnection ourInstance = null;

	private Connection connection = null;
	private Statement statement = null;
	private HashMap<String, String> config = null;
	/**
	 * Set once a checker is submitted, so a reconnect made from inside the checker does not submit
	 * a second one.
	 */
	private volatile boolean isThreadRunning = false;
	private volatile boolean isThreadTerminate = false;

	private DMCThreadsPoolCommon threadPool = null;
	private volatile boolean pauseThread = true;

	public static DMCConnection get() {
		if (ourInstance == null) {
			ourInstance = new DMCConnection();
		}
		return ourInstance;
	}

	public DMCConnection setConfig(HashMap<String, String> config) {
		this.config = config;
		return this;
	}

	public DMCConnection setConfig(JsonObject parameters) {
		config = new HashMap<>();
		Set<java.util.Map.Entry<String, JsonElement>> _entries = parameters.entrySet();
		for (Map.Entry<String, JsonElement> _entry : _entries) {
			config.put(_entry.getKey(),_entry.getValue().getAsString());
		}
		return this;
	}

	private String getValue(String key) {
		return config.get(key);
	}

	public DMCConnection connectToConfiguration() throws ClassNotFoundException, SQLException {
		Class.forName("org.mariadb.jdbc.Driver");

		Properties properties = new Properties();

		properties.setProperty("user", getValue("database-login"));
		properties.setProperty("password", getValue("database-password"));
		properties.setProperty("useUnicode", "true");
		properties.setProperty("characterEncoding", "cp1251");

		// Host, port and database name come from config; a missing key puts the text "null" into
		// the URL, while a missing login or password makes Properties.setProperty throw a
		// NullPointerException.
		String controlUrl = "jdbc:mariadb://" + getValue("database-host") + ":" + getValue("database-port") + "/" + getValue("database-base") + "?autoReconnect=true&failOverReadOnly=false&maxReconnects=100";

		try {
			connection = DriverManager.getConnection(controlUrl, properties);

			statement = connection.createStatement();
			connection.setAutoCommit(true);

			System.out.println("Отключение системного триггера...");
			statement.execute("SET @DMC_SYSTEM_DISABLED_TRIGGERS=1");

			if (!isThreadRunning){
				isThreadRunning = true;
				if (threadPool == null){
					threadPool = new DMCThreadsPoolCommon().setPoolSize(1);
				}
				pauseThread = false; // поток проверки не должен завершиться, не начав проверку
				isThreadTerminate = false; // после disconnectFromConfiguration проверка запускается заново
				DMCSleep.get().setBreakSleep(false);
				threadPool.addToPool(new ConnectConfiguration());
			}

		} catch (Exception e) {
			System.out.println("connectToConfiguration: " + e.getLocalizedMessage());
			System.out.println(DMCError.get().getFullErrorText(e));
			// Any failure stops the checker and closes the connection before rethrowing, so a
			// failed reconnect made by the checker also ends its loop through isThreadTerminate.
			disconnectFromConfiguration();
			throw e;
		} finally {
			// Also runs after a reconnect started by the checker, which pauses the loop first, so
			// checking resumes.
			pauseThread = false;
		}
		return this;
	}

	public void enableAllTriggers() throws SQLException {
		this.statement.execute("SET @DMC_SYSTEM_DISABLED_TRIGGERS=0");
	}

	public void disableAllTriggers() throws SQLException {
		this.statement.execute("SET @DMC_SYSTEM_DISABLED_TRIGGERS=1");
	}

	/**
	 * An exception at any step, including from shutDown when no pool exists, is only printed and
	 * skips the closes after it; finally still clears isThreadRunning and the pool so the next
	 * connect submits a fresh checker.
	 */
	public DMCConnection disconnectFromConfiguration() throws SQLException {
		try {
			System.out.print("Остановка проверки соединения...");
			shutDown();
			System.out.println("OK");
			System.out.print("Отключение от конфигурационной бызы данных...");
			statement.close();
			connection.close();
		} catch (Exception e) {
			System.out.println("disconnect error: " + e.getLocalizedMessage());
		} finally {
			System.out.println("OK");
			isThreadRunning = false;
			threadPool = null;
		}
		return this;
	}
	
	public Connection getConnection() {
	    return connection;
    }

	private class ConnectConfiguration implements Runnable {

		@Override
		public void run() {
			DMCSleep _sleep = new DMCSleep();
		    while (!isThreadTerminate && !pauseThread){
		        try {
                    // The query runs only when a Statement exists; finally calls breakSleep(5L)
                    // after every pass, failed or not, before the loop tests the flags again.
                    if (statement != null) {
                        statement.executeQuery("SELECT 1");
                    }
                } catch (Exception e1) {
                    pauseThread = true;
                    System.out.println("CHECK-CONNECTION-ERROR-1: " + e1.getLocalizedMessage());
		            try {
		                connectToConfiguration();
                    } catch (Exception e2) {
                        System.out.println("CHECK-CONNECTION-ERROR-2: " + e2.getLocalizedMessage());
                    }
                    System.out.println("ConnectConfiguration Thread Error: " + e1.getLocalizedMessage());
                } finally {
                    try {
                        _sleep.breakSleep(5L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
		        }
		    }
		}
	}

	/**
	 * Sets the shared DMCSleep break flag and the terminate flag before waiting on the pool, so
	 * the loop sees termination on its next test.
	 */
	private void shutDown() throws InterruptedException {
		DMCSleep.get().setBreakSleep(true);
		isThreadTerminate = true;
		threadPool.shutDownAndWait();
	}
}
