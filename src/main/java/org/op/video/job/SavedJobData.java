package org.op.video.job;

/**
 * Technically a pair of XML and job data
 */
public class SavedJobData {

    private final String xml;
    private final JobAdditionalData data;

    /** Equal, more precise */
    public static boolean equals(final SavedJobData sjd1, final SavedJobData sjd2) {

        // First, XML
        if (!equalsXml(sjd1, sjd2)) {
            return false;
        }

        // Then the additional data
        boolean dataEqual
                = JobAdditionalData.equals(sjd1.getData(), sjd2.getData());

        if (!dataEqual) {
            return false;
        }

        return true;
    }

    /** Faster compare, XML only */
    public static boolean equalsXml(final SavedJobData sjd1, final SavedJobData sjd2) {
        return String.valueOf(sjd1.getXml()).equals(String.valueOf(sjd2.getXml()));
    }

    /**
     * Constructor.
     * @param data Can be null
     */
    public SavedJobData(final String xml, final JobAdditionalData data) {
        this.xml = xml;
        if (data != null) {
            // Stores a copy, so later changes to the passed data do not alter this saved state.
            this.data = new JobAdditionalData(null);
            this.data.copyFrom(data);
        } else {
            this.data = null;
        }
    }

    /** @return Can be null */
    public JobAdditionalData getData() {
        return data;
    }

    public String getXml() {
        return xml;
    }

}
