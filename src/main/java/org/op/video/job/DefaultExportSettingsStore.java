package org.op.video.job;

import org.op.tools.db.options.AppOptionsStore;

/**
 * Default export options for new jobs, by id (see JobDefaultOptions), kept in the option database
 * (table EXPORT_OPTIONS). Unset options read as null, false and 0.
 */
public class DefaultExportSettingsStore extends AppOptionsStore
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
		super("EXPORT_OPTIONS");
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
