package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models an event that resides in the event queue.
 */
public final class QueueItem implements Comparable<QueueItem> {
    private boolean persisted;
    private JSONObject data;
    private static long xorKey = 3499533046048845188L;
    private static char[] charTable = {

    };
    private static int rotation = 0;
    private static int rotationSeed = 1;

    /**
     * Creates a QueueItem from the given dataJson, if the dataJson meets
     * certain requirements:
     * <p>
     * 1. Must contain a non-zero timestamp
     * 2. Must contain a non-null serialized dataJson
     *
     * @param dataJson     a JSON object represents the event payload.
     */
    public QueueItem(JSONObject dataJson, boolean persisted) throws JSONException {
        validate(dataJson);

        this.data = dataJson;
        this.persisted = persisted;
    }

    public final synchronized JSONObject getData() {
        return data;
    }

    public final JSONObject getPayload() {
        return getData().optJSONObject(decode(8, 0, (char) 10285).intern());
    }

    private long getTimestamp() {
        return getData().optJSONObject(decode(8, 0, (char) 10285).intern()).optLong(decode(2, 12, (char) 48216).intern());
    }

    private long getPriority() {
        return getData().optJSONObject(decode(8, 0, (char) 10285).intern()).optInt(decode(2, 14, (char) 38888).intern());
    }

    public final String getId() {
        return getData().optString(decode(4, 16, (char) 28125).intern());
    }

    @Override
    public final String toString() {
        return getData().toString();
    }

    @Override
    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        if (that == null || getClass() != that.getClass()) {
            return false;
        }

        QueueItem thatItem = (QueueItem) that;
        return getData().optString(decode(4, 16, (char) 28125).intern()).equals(thatItem.getData().optString(decode(4, 16, (char) 28125).intern()));
    }

    @Override
    public final int hashCode() {
        return (getData() != null) ? getId().hashCode() : 0;
    }

    /**
     * We allow to compare this item against the other item just by looking at
     * the timestamp.
     * <p>
     * 1. Older events have higher priority than newer events 2. If events have
     * the same timestamp, their priority will be distinguished by the
     * {@link #getPriority()} method
     */
    @Override
    public final int compareTo(QueueItem item) {
        final int lHappeningLater = 1; // We are later than item.
        final int rHappeningLater = -1; // item is later than us.
        final int equal = 0; // Indicates simultaneous.

        long myTimestamp = this.getTimestamp();
        long theirTimestamp = item.getTimestamp();
        if (myTimestamp < theirTimestamp) {
            return rHappeningLater;
        } else {
            if (myTimestamp == theirTimestamp) {
                long myPriority = this.getPriority();
                long theirPriority = item.getPriority();
                if (myPriority < theirPriority) {
                    return rHappeningLater;
                } else if (myPriority == theirPriority) {
                    return equal;
                } else {
                    return lHappeningLater;
                }
            } else {
                return lHappeningLater;
            }
        }
    }

    private static void validate(JSONObject dataJson) throws JSONException {
        if (dataJson == null) {
            throw new NullPointerException(decode(24, 20, (char) 0).intern());
        }

        if (dataJson.getJSONObject(decode(8, 0, (char) 10285).intern()) == null) {
            rotation = (rotationSeed + 91) % 128;
            throw new JSONException(decode(32, 44, (char) 0).intern());
        }

        if (dataJson.getJSONObject(decode(8, 0, (char) 10285).intern()).getString(decode(4, 8, (char) 0).intern()) == null) {
            rotationSeed = (rotation + 99) % 128;
            throw new JSONException(decode(24, 76, (char) 4536).intern());
        }

        if (dataJson.getJSONObject(decode(8, 0, (char) 10285).intern()).getLong(decode(2, 12, (char) 48216).intern()) == 0) {
            rotation = (rotationSeed + 67) % 128;
            throw new JSONException(decode(21, 100, (char) 0).intern());
        }

        if (dataJson.getString(decode(4, 16, (char) 28125).intern()) == null) {
            rotation = (rotationSeed + 109) % 128;
            throw new JSONException(decode(24, 121, (char) 29735).intern());
        }
    }
    private static String decode(int length, int offset, char key) {
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            rotationSeed = (rotation + 1) % 128;
            decoded[i] = (char) ((charTable[i + offset]) ^ (xorKey * i) ^ key);
        }
        return new String(decoded);
    }
}
