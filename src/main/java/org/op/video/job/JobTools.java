package org.op.video.job;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;

/**
 * Static helpers for time strings and sorting of jobs.
 */
public class JobTools {

    /**
     * Return a time string
     *
     * @param frame Current frame number
     * @return Current time string
     */
    public static String getTimeString(final int frame, final Job job, final boolean readable) {
        try {
            // Milliseconds = frame / fps * 1000. For example, frame 50 at 25 fps gives 2000 ms.
            // Any failure, such as missing fps, gives "".
            return StringTools.getMsToTimeStringReadable(
                    (int) ((((double) frame) / job.getFps()) * 1000d), readable);
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * Return a time string for the time left until the end
     *
     * @param frame Current frame number
     * @return Current time string
     */
    public static String getTimeStringTMinusEnd(final int frame, final Job job, final boolean readable) {
        try {
            // Frames left are clamped at 0, so a frame past the end gives 0 ms. For example, 250
            // frames, frame 200 at 25 fps gives 2000 ms.
            return StringTools.getMsToTimeStringReadable(
                    (int) ((((double) Math.max(0, job.getFramesCount() - frame)) / job.getFps()) * 1000d), readable);
        } catch (final Exception e) {
            return "";
        }
    }

    /** Sort a list by file name */
    public static void sortByFileName(final List<Job> jobs) {

        Collections.sort(jobs, new Comparator<Job>() {
            private static int compareByFileName(final Job l, final Job r) {
                try {
                    // Compares only the file-name part, lower-cased. If either name cannot be
                    // read, the two jobs count as equal.
                    return FileTools.getFileName(l.getFileName(false)).toLowerCase().compareTo(
                            FileTools.getFileName(r.getFileName(false)).toLowerCase());
                } catch (final Exception e) {
                    return 0;
                }
            }

            @Override
            public final int compare(final Job o1, final Job o2) {
                return compareByFileName(o1, o2);
            }
        });
    }

}
