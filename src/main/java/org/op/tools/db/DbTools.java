package org.op.tools.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.op.tools.app.JavaApplication;

/**
 * The application's SQLite database: one shared connection to getDataBasePath() +
 * getDbFileName().
 */
public class DbTools {

	private static Connection connection = null;
	/** The CREATE TABLE statements already run on the current connection. */
	private static final Set<String> tablesCreated = new HashSet<>();

	/** Path of the database file; its folder is created if missing. */
	public static String getDbFilePath() {
		JavaApplication app = JavaApplication.getApp();
		String path = app.getDataBasePath() + app.getDbFileName();
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		return path;
	}

	/** The shared connection, opened again after close(). */
	public static synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection("jdbc:sqlite:" + getDbFilePath());
			tablesCreated.clear();
		}
		return connection;
	}

	/** The shared connection, after running the given CREATE TABLE IF NOT EXISTS once on it. */
	public static synchronized Connection getConnection(String createTable) throws SQLException {
		Connection c = getConnection();
		if (!tablesCreated.contains(createTable)) {
			try (Statement st = c.createStatement()) {
				st.executeUpdate(createTable);
			}
			tablesCreated.add(createTable);
		}
		return c;
	}

	public static synchronized void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				JavaApplication.log(e);
			}
			connection = null;
		}
	}
}
