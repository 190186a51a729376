package org.op.video.job;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.copypaste.JobXml;

/**
 * Keeps each job's settings XML and its persistable data (columns S_DATA, S_DATA_ADDITIONAL) in
 * the database, keyed by the imported file's path (table JOB_SETTINGS).
 */
public class DbJobPersistor implements IJobPersistor
{
	/**
	 * Writes the XML, and each data column only when its data changed since the last save or load.
	 */
	@Override
	public void saveSettings(Job job, boolean undoingOrRedoing)
	{
		String file = job.getFileName(false);
		String xml = new JobXml().getXml(job);
		PersistableJobData[] datas = { job.getAnalysisData(), job.getAdditionalData() };
		byte[][] blobs = new byte[datas.length][];
		try
		{
			for(int i = 0; i < datas.length; i++)
			{
				if(datas[i].isDirty())
				{
					datas[i].setDirty(false);
					synchronized (job.getSyncWriteData())
					{
						blobs[i] = SerializerTools.getBytes(datas[i].getPersistableData());
					}
				}
			}
			synchronized (DbJobPersistor.class)
			{
				Connection con = getConnection();
				try(PreparedStatement ps = con.prepareStatement("INSERT OR IGNORE INTO JOB_SETTINGS (FILE) VALUES (?)"))
				{
					ps.setString(1, file);
					ps.executeUpdate();
				}
				update(con, "S_XML", xml, file);
				for(int i = 0; i < datas.length; i++)
				{
					if(blobs[i] != null)
					{
						update(con, datas[i].getDbColumn(), blobs[i], file);
					}
				}
			}
		}
		catch(Exception e)
		{
			JavaApplication.log(e);
		}
	}

	/**
	 * Applies the stored data and XML. Persistence stays off until the XML is applied (JobXml turns
	 * it on again), so no half-restored state is saved meanwhile.
	 */
	@Override
	public boolean loadSettings(Job job)
	{
		PersistableJobData[] datas = { job.getAnalysisData(), job.getAdditionalData() };
		String xml;
		byte[][] blobs = new byte[datas.length][];
		try
		{
			synchronized (DbJobPersistor.class)
			{
				try(PreparedStatement ps = getConnection().prepareStatement("SELECT S_XML, " + datas[0].getDbColumn() + ", " + datas[1].getDbColumn()
						+ " FROM JOB_SETTINGS WHERE FILE = ?"))
				{
					ps.setString(1, job.getFileName(false));
					try(ResultSet rs = ps.executeQuery())
					{
						if(!rs.next() || rs.getString(1) == null)
						{
							return false;
						}
						xml = rs.getString(1);
						for(int i = 0; i < datas.length; i++)
						{
							blobs[i] = rs.getBytes(i + 2);
						}
					}
				}
			}
			job.setEnablePersistance(false);
			for(int i = 0; i < datas.length; i++)
			{
				if(blobs[i] != null)
				{
					datas[i].setPersistedData((HashMap<String, Object>) SerializerTools.getObject(blobs[i]));
					datas[i].setDirty(false);
				}
			}
		}
		catch(Exception e)
		{
			JavaApplication.log(e);
			job.setEnablePersistance(true);
			return false;
		}
		new JobXml().parseXml(job, xml, true);
		return true;
	}

	private static Connection getConnection() throws Exception
	{
		return DbTools.getConnection("CREATE TABLE IF NOT EXISTS JOB_SETTINGS (FILE TEXT PRIMARY KEY, S_XML TEXT, S_DATA BLOB, S_DATA_ADDITIONAL BLOB)");
	}

	private static void update(Connection con, String column, Object value, String file) throws Exception
	{
		try(PreparedStatement ps = con.prepareStatement("UPDATE JOB_SETTINGS SET " + column + " = ? WHERE FILE = ?"))
		{
			ps.setObject(1, value);
			ps.setString(2, file);
			ps.executeUpdate();
		}
	}
}
