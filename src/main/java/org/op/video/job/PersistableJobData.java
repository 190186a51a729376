package org.op.video.job;

import java.util.HashMap;

import org.op.tools.misc.SerializerTools;

/**
 * Any user data. Is persisted into database.
 */
public abstract class PersistableJobData {

    /** Job data was changed but not yet persisted */
    private boolean dirty = false;

    public void copyFrom(final PersistableJobData source) {
        try {
            // A serialize and deserialize round trip, so the target gets its own copies of the
            // source's objects. On failure the trace is printed and setPersistedData is not
            // called.
            final byte[] data = SerializerTools.getBytes(source.getPersistableData());
            final HashMap<String, Object> dest = (HashMap<String, Object>) SerializerTools.getObject(data);
            setPersistedData(dest);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /** Get the db column name for the data */
    public abstract String getDbColumn();

    /** Get all persistable data as map */
    public abstract HashMap<String, Object> getPersistableData();

    public boolean isDirty() {
        return dirty;
    }

    /**
     * The setter is synchronized; the getter is not.
     */
    public synchronized void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    /**  Set data */
    public abstract void setPersistedData(HashMap<String, Object> data);

}
