/*
 * Persistable analysis results for one job: camera-shake frame transforms, histogram min/max and
 * bins, and a map from frame number to timestamp. Each whole-value setter stores its value, calls
 * job.changed(false) so the poller saves and notifies, and marks the data dirty.
 * getPersistableData and setPersistedData map the four values to the key strings below, stored in
 * the S_DATA column.
 */
package org.op.video.job;

import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.video.analyzer.MinMax;

public class JobAnalysisData extends PersistableJobData
{
	public JobAnalysisData(Job job)
	{
		this.job = job;
	}

	@Override
	public String getDbColumn()
	{
		return "S_DATA";
	}

	public HashMap<Integer, Double> getFrameNumberMap()
	{
		return this.frameNumberMap;
	}

	public double getFrameNumberTimestamp(int frameNumber)
	{
		// -1 means unknown: the map is missing or the frame was never recorded. For example, after
		// setFrameNumberTimestamp(10, 0.4), frame 10 gives 0.4 and frame 11 gives -1.
		double ret = -1;

		if(this.frameNumberMap != null)
		{
			if(frameNumberMap.containsKey(frameNumber))
			{
				ret = this.frameNumberMap.get(frameNumber).doubleValue();
			}
		}

		return ret;
	}

	public List<Trans2D> getFrameTransList()
	{
		return this.frameTransList;
	}

	public long[] getHistogramHist()
	{
		return this.histogramHist;
	}

	public MinMax getHistogramMinMax()
	{
		return this.histogramMinMax;
	}

	@Override
	public HashMap<String, Object> getPersistableData()
	{
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put(JobAnalysisData.FRAME_TRANSFORMATION_CAMSHAKE, this.frameTransList);
		ret.put(JobAnalysisData.HISTOGRAM_MINMAX, this.histogramMinMax);
		ret.put(JobAnalysisData.HISTOGRAM_HIST, this.histogramHist);
		ret.put(JobAnalysisData.FRAME_TIMESTAMPS, this.frameNumberMap);
		return ret;
	}

	public void setFrameNumberTimestamp(int frameNumber, double timestamp)
	{
		// Creates the map on first use. Unlike the whole-map setter it neither calls changed nor
		// marks dirty, so single entries are saved only along with a later change.
		if(this.frameNumberMap == null)
		{
			this.frameNumberMap = new HashMap<Integer, Double>();
		}
		this.frameNumberMap.put(frameNumber, timestamp);
	}

	public void setFrameNumberTimestamps(HashMap<Integer, Double> frameNumberMap)
	{
		this.frameNumberMap = frameNumberMap;
		this.job.changed(false);
		this.setDirty(true);
	}

	public void setFrameTransList(List<Trans2D> transList)
	{
		this.frameTransList = transList;
		this.job.changed(false);
		this.setDirty(true);
	}

	public void setHistogramHist(long[] histHist)
	{
		this.histogramHist = histHist;
		this.job.changed(false);
		this.setDirty(true);
	}

	public void setHistogramMinMax(MinMax histMinMax)
	{
		this.histogramMinMax = histMinMax;
		this.job.changed(false);
		this.setDirty(true);
	}

	@Override
	public void setPersistedData(HashMap<String, Object> persistedData)
	{
		try
		{
			// Missing keys give null. Each setter calls job.changed, so loading marks the job
			// changed and the next poll saves and notifies if persistence is enabled.
			this.setFrameTransList((List<Trans2D>) persistedData.get(FRAME_TRANSFORMATION_CAMSHAKE));
			this.setHistogramMinMax((MinMax) persistedData.get(HISTOGRAM_MINMAX));
			this.setHistogramHist((long[]) persistedData.get(HISTOGRAM_HIST));
			this.setFrameNumberTimestamps((HashMap<Integer, Double>) persistedData.get(FRAME_TIMESTAMPS));
		}
		catch(Exception e)
		{
			// A failed cast can leave earlier values set, so all four are cleared here.
			this.setFrameTransList(null); // triggers set dirty and job.changed
			this.setHistogramMinMax(null); // triggers set dirty and job.changed
			this.setHistogramHist(null); // triggers set dirty and job.changed
			this.setFrameNumberTimestamps(null); // triggers set dirty and job.changed
		}
	}

	/**
	 * Stored data is looked up by these strings; renaming one makes previously stored values read
	 * back as null.
	 */
	public static final String FRAME_TRANSFORMATION_CAMSHAKE = "framestranscamshake_v200_dev_0h";
	public static final String HISTOGRAM_HIST = "histogram_hist";
	public static final String HISTOGRAM_MINMAX = "histogram_minmax";
	public static final String FRAME_TIMESTAMPS = "frames_timestamps";

	private List<Trans2D> frameTransList = null;
	private long[] histogramHist = null;
	private MinMax histogramMinMax = null;
	private HashMap<Integer, Double> frameNumberMap = null;

	/**
	 * The job whose changed() the setters call; a clone shares this object, so that stays the
	 * original job.
	 */
	private final Job job;

}
