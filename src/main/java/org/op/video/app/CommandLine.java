/*
 * Runs the exporter without a window. It parses the arguments, reads the settings file once as
 * text, then imports and exports each file in turn through the app. Progress prints in 10 % steps,
 * and the outcome becomes an exit status. A file that fails is counted and the remaining files
 * still run.
 */
package org.op.video.app;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.op.video.job.Job;
import org.op.video.job.JobCreateException;

import static org.op.tools.app.JavaApplication.getLabel;

/** Command line run: FILE... [--out DIR] [--settings JOB.xml] exports each file. */
final class CommandLine
{
	static final String USAGE = "usage: FILE... [--out DIR] [--settings JOB.xml]";

	/** Returns the exit status: 0 when every file was exported, 1 on a failure, 2 on bad arguments. */
	static int run(VideoApp app, List<String> args)
	{
		List<String> files = new ArrayList<>();
		String out = null;
		String xml = null;
		try
		{
			for (int i = 0; i < args.size(); i++)
			{
				String a = args.get(i);
				if (a.equals("--out"))
				{
					// A flag given as the last argument makes get(++i) throw, which the catch
					// below turns into status 2, as it does for an unreadable settings file.
					out = args.get(++i);
				}
				else if (a.equals("--settings"))
				{
					xml = new String(Files.readAllBytes(Paths.get(args.get(++i))), StandardCharsets.UTF_8);
				}
				else
				{
					files.add(a);
				}
			}
		}
		catch (Exception ex)
		{
			System.err.println(ex + "\n" + USAGE);
			return 2;
		}
		if (files.isEmpty())
		{
			System.err.println(USAGE);
			return 2;
		}
		if (out != null)
		{
			new java.io.File(out).mkdirs();
		}
		int failed = 0;
		for (String file : files)
		{
			try
			{
				Job job = app.importJob(file, xml);
				// One-element array so the lambda can change it; starting at -1 makes the first
				// report print. Progress 0.37 and 0.39 both give step 3, so only the first of them
				// prints "30 %".
				int[] shown = { -1 };
				boolean ok = app.exportJob(job, out, p -> {
					if (p.getException() != null)
					{
						System.err.println(p.getException().getMessage());
					}
					else if ((int) (p.getProgress() * 10) != shown[0])
					{
						shown[0] = (int) (p.getProgress() * 10);
						System.out.println(file + ": " + p.getLabel() + " " + shown[0] * 10 + " %");
					}
				});
				if (ok)
				{
					System.out.println(getLabel("jobdone") + " " + String.join(", ", job.getOutputSettings().getWrittenOutputFiles().values()));
				}
				else
				{
					System.err.println(getLabel("jobfailed") + ": " + file);
					failed++;
				}
			}
			catch (JobCreateException ex)
			{
				System.err.println(getLabel("jobimporterr") + " " + ex.getMessage());
				failed++;
			}
		}
		return failed == 0 ? 0 : 1;
	}
}
