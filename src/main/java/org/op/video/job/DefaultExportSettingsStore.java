package org.op.video.job;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;

/**
 * Default export options for new jobs, by id (see JobDefaultOptions), kept in the option database
 * (table EXPORT_OPTIONS). Unset options read as null, false and 0.
 */
public class DefaultExportSettingsStore
{
	private static DefaultExportSettingsStore instance = null;

	public static synchronized DefaultExportSettingsStore getInstance()
	{
		if(instance == null)
		{
			instance = new DefaultExportSettingsStore();
		}
		return instance;
	}

	private DefaultExportSettingsStore()
	{
	}

	private Connection getConnection() throws Exception
	{
		Connection con = DbTools.getConnection();
		try(Statement st = con.createStatement())
		{
			st.executeUpdate("CREATE TABLE IF NOT EXISTS EXPORT_OPTIONS (ID INTEGER PRIMARY KEY, VAL TEXT)");
		}
		return con;
	}

	/** @return the stored value, null if unset */
	public synchronized String getOption(int id)
	{
		try(PreparedStatement ps = getConnection().prepareStatement("SELECT VAL FROM EXPORT_OPTIONS WHERE ID = ?"))
		{
			ps.setInt(1, id);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch(Exception e)
		{
			JavaApplication.log(e);
			return null;
		}
	}

	public boolean getOptionBool(int id)
	{
		return Boolean.parseBoolean(getOption(id));
	}

	public int getOptionAsInt(int id)
	{
		try
		{
			return Integer.parseInt(getOption(id).trim());
		}
		catch(Exception e)
		{
			return 0;
		}
	}
}
