package org.op.tools.db.options;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;

/**
 * Application options by int id, kept in the table OPTIONS of the app database. Failures are
 * logged; a failed read gives null.
 */
public class AppOptionsStore {

	private static AppOptionsStore instance = null;

	public static synchronized AppOptionsStore getInstance() {
		if (instance == null) {
			instance = new AppOptionsStore("OPTIONS");
		}
		return instance;
	}

	private final String table;

	/** @param table the table holding the options (an identifier of the code, not a value) */
	protected AppOptionsStore(String table) {
		this.table = table;
	}

	private Connection getConnection() throws SQLException {
		return DbTools.getConnection("CREATE TABLE IF NOT EXISTS " + table + " (ID INTEGER PRIMARY KEY, VAL TEXT)");
	}

	/** The stored value, null when unset. */
	public synchronized String getOption(int id) {
		try (PreparedStatement ps = getConnection().prepareStatement("SELECT VAL FROM " + table + " WHERE ID = ?")) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			JavaApplication.log(e);
			return null;
		}
	}

	public synchronized void setOption(int id, String value) {
		try (PreparedStatement ps = getConnection().prepareStatement("INSERT OR REPLACE INTO " + table + " (ID, VAL) VALUES (?, ?)")) {
			ps.setInt(1, id);
			ps.setString(2, value);
			ps.executeUpdate();
		} catch (SQLException e) {
			JavaApplication.log(e);
		}
	}

	public void setOption(int id, boolean value) {
		setOption(id, String.valueOf(value));
	}

	/** True only for a stored "true". */
	public boolean getOptionBool(int id) {
		return Boolean.parseBoolean(getOption(id));
	}

	/** Adds by to the stored number; unset or not a number counts as 0. */
	public synchronized void incrementIntOption(int id, int by) {
		int value = 0;
		try {
			value = Integer.parseInt(getOption(id));
		} catch (NumberFormatException e) {
		}
		setOption(id, String.valueOf(value + by));
	}
}
