/*
 * Builds Jobs from file paths. It rejects blocked extensions, reads metadata and the thumbnail,
 * and checks the result. It then resets output settings, adds a default cut section and crop size,
 * loads persisted settings or applies defaults, and caches the job by path. The cache is a static
 * HashMap with no locking, and a cached job is returned whatever persistor the call passes.
 */
package org.op.video.job;

import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.video.converting.VideoProxyMaker;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.op.video.meta.FileMetaReader;

public class JobFactory
{
	public static Job getJob(String fileName) throws JobCreateException
	{
		return getJob(fileName, null);
	}

	public static Job getJob(String file, IJobPersistor persistor) throws JobCreateException
	{
		// Only the "%20" escape is turned into a space; other escapes stay as they are.
		file = file.replace("%20", " ");

		if(useCache)
		{
			if(null != cache.get(file))
			{
				JavaApplication.log("\nJobFactory: get from cache: " + file);
				// A hit returns the same Job instance, with the persistor it was first built with.
				return cache.get(file);
			}
		}

		JavaApplication.log("\nImporting file: " + file);

		String fileExt = String.valueOf(FileTools.getExtension(file)).toLowerCase().trim();
		// MPEG-2 extensions are refused with a localized message.
		boolean unsupportedByJmf = fileExt.equals("mp2") || fileExt.equals("mpeg2") || fileExt.equals("mp2v");
		if(unsupportedByJmf)
			throw new JobCreateException(file + " - " + JavaApplication.getLabel("mp2notsup"));

		boolean vobBlackListed = String.valueOf(FileTools.getExtension(file)).toLowerCase().trim().equals("vob");
		// VOB files are refused only when the app's "extras" property contains "novob";
		// String.valueOf turns a missing property into "null", which does not match.
		vobBlackListed = vobBlackListed ? String.valueOf(JavaApplication.getApp().getPropertyString("extras")).indexOf("novob") >= 0 : vobBlackListed;

		if(vobBlackListed)
			throw new JobCreateException("(forbidden)");

		Job ret = new Job(file, persistor);
		// Marks setup in progress; it is cleared only on success, and a failed build throws and
		// returns no job.
		ret.setBeingUpdated(true);

		if(FileTools.getExtension(file).equalsIgnoreCase("gif"))
		{
			// GIFs get a proxy video, which getFileName() returns from then on.
			ret.proxyFileName = new VideoProxyMaker().getProxyVideo(file);
		}

		FileMetaReader fileMetaReader = new FileMetaReader();
		fileMetaReader.readMeta(ret);
		ret.initNoiseMode();

		// The build fails unless a thumbnail with positive width and height and an original size
		// of at least 1 by 1 were read.
		boolean isError = ret.getThumbnail() == null || ret.getThumbnail().getMat() == null || ret.getThumbnail().getMat().height() <= 0 || ret.getThumbnail().getMat().width() <= 0 
				|| ret.getOriginalSize() == null || ret.getOriginalSize().height < 1 || ret.getOriginalSize().width < 1;

		if(isError)
		{
			throw new JobCreateException(file);
		}

		// Videos also need video stream info and a non-negative frame rate.
		if(!ret.isImage() && (ret.getVideoInfo() == null || ret.getVideoInfo().getVideo() == null || ret.getFps() < 0))
		{
			throw new JobCreateException(file);
		}

		ret.getOutputSettings().reset();

		// A video with no cut sections gets one default section.
		if(ret.getCutSections().size() == 0 && !ret.image)
		{
			ret.getCutSections().add(new CutSection(ret));
		}

		ret.getJobParts().getRotateCrop().setOriginalSize();

		// From here on, changes flagged on the job are saved by the poller.
		ret.setEnablePersistance(true);

		boolean loadFiltersSettingsSuccess = false;
		try
		{
			// Any exception, including one raised when no persistor is given, leaves the flag
			// false.
			loadFiltersSettingsSuccess = persistor.loadSettings(ret);
		}
		catch(Exception e)
		{
		}

		if(persistor == null || !loadFiltersSettingsSuccess) // settings not stored in persistence
		{
			// Defaults apply when nothing was loaded; the second argument tells whether a
			// persistor exists.
			new JobDefaultOptions().setDefaultOptions(ret, persistor != null);
		}

		// Reached only after every check has passed, so failed files are never cached.
		cache.put(file, ret);

		ret.setBeingUpdated(false);

		return ret;
	}

	public static Job getJobDummy()
	{
		// A bare job with no persistor and no poller thread, used by clone.
		return new Job();
	}

	/**
	 * Turning this off skips cache lookups, but built jobs are still stored.
	 */
	public static boolean useCache = true;
	private static HashMap<String, Job> cache = new HashMap<String, Job>();
}
