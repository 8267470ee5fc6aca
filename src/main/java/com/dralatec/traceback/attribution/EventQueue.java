package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a priority queue using custom comparator (from {@link com.dralatec.traceback.attribution.QueueItem}).
 */
public final class EventQueue {
    private KeevaStorage store;
    private KeevaStorage secondaryStore;

    private String tag = "";
    private String prefix = "";
    private int maxSize = 0;
    private boolean ready = true;
    private boolean initialized = false;
    private static int decodeSeedA = 2102114478;
    private static int decodeShift = 0x35;
    private static int decodeSeedB = 889251263;
    private static byte[] decodeBytes = {

    };
    private static int rotation = 0;
    private static int rotationIndex = 1;

    /**
     * Constructor
     *
     * @param tag    is used in the log tag of this queue
     * @param prefix is prepended to each event id to form its storage key
     * @param store  is the storage to save queue in
     */
    public EventQueue(String tag, String prefix, KeevaStorage store) {
        this(tag, prefix, store, (byte) 0);
    }

    /**
     * Constructor
     *
     * @param tag           is used in the log tag of this queue
     * @param prefix        is prepended to each event id to form its storage key
     * @param store         is the storage to save queue in
     */
    private EventQueue(String tag, String prefix, KeevaStorage store, byte doWithPadding) {
        this.prefix = prefix;
        this.maxSize = 10000;
        this.tag = tag;
        this.store = store;

        if(EventDispatcher.getInstance().isSecondaryStoreEnabled()) {
            secondaryStore = new KeevaStorage(TracebackManager.getInstance().getContext(), decode((short) 13, -889251207, -39, -2102114478, (byte) -128).intern());
        }

        refreshReady();
    }

    /**
     * Wraps a given json as a new json holding a random id and the original payload.
     *
     * @param payload payload to be saved in queue.
     * @return wrapped payload with id and payload
     */
    public static JSONObject wrapEvent(JSONObject payload) throws JSONException {
        JSONObject event = new JSONObject();

        event.put(decode((short) 27, -889251146, -49, -2102114465, (byte) 8).intern(), UUID.randomUUID().toString());
        event.put(decode((short) 4, -889251151, -45, -2102114462, (byte) -54).intern(), payload);

        return event;
    }

    /**
     * Queries {@link com.dralatec.traceback.attribution.KeevaStorage} and gets all events in this queue.
     *
     * @param count number of maximum events to pull out of queue.
     * @return {@link java.util.PriorityQueue<com.dralatec.traceback.attribution.QueueItem>}, or null if the queue is empty
     */
    public final PriorityQueue<QueueItem> loadEvents(int count) {
        HashMap<String, String> data = store.queryAllLimited(prefix + decode((short) 127, -889251221, -52, -2102114455, (byte) 56).intern(), count);

        if (data.size() == 0) {
            setReady(true);
            return null;
        }

        PriorityQueue<QueueItem> ret = new PriorityQueue<QueueItem>();

        for (String json : data.values()) {
            try {
                JSONObject obj = new JSONObject(json);
                ret.add(new QueueItem(obj, true));
            } catch (Exception e) {
                LogUtils.LogError(getLogTag(), decode((short) 118, -889251196, -9, -2102114455, (byte) 125).intern() + json);
            }
        }

        return ret;
    }

    /**
     * Counts amount of events currently in queue.
     *
     * @return int representing the queue size
     */
    public final int count() {
        return store.count(prefix + decode((short) 127, -889251221, -52, -2102114455, (byte) 56).intern());
    }

    /**
     * Persists an event inside the keeva storage as part of a queue, with the key prefix + id,
     * and data from the given dataJson
     * <p>
     * When using queue, call: {@link #saveEvent(QueueItem)}, {@link #removeEvent(QueueItem)},
     * and {@link #loadEvents(int count)} to use the locally stored queue.
     *
     * @param item  QueueItem
     */
    public final void saveEvent(QueueItem item) {
        if (store.count(prefix + decode((short) 127, -889251221, -52, -2102114455, (byte) 56).intern()) > maxSize) {
            return;
        }

        String json = item.getData().toString();

        LogUtils.LogDebug(getLogTag(), decode((short) -23, -889251196, -38, -2102114412, (byte) -78).intern() + json);

        String id = item.getId();
        String key = prefix + id;

        if (TextUtils.isEmpty(key)) {
            LogUtils.LogError(getLogTag(), decode((short) 111, -889251179, -9, -2102114398, (byte) -78).intern());
            return;
        }

        store.putValue(key, json);
        if(EventDispatcher.getInstance().isSecondaryStoreEnabled()) {
            rotation = (rotationIndex + 39) % 128;
            secondaryStore.putValue(key, json);
        }


        setReady(false);
    }

    /**
     * Removes an event inside the keeva storage by inferring the key from prefix + id
     *
     * @param item QueueItem
     */
    public final void removeEvent(QueueItem item) {
        store.remove(prefix + item.getId());
    }

    private synchronized void setReady(boolean val) {
        ready = val;
    }

    private void refreshReady() {
        if (store.count(prefix + decode((short) 127, -889251221, -52, -2102114455, (byte) 56).intern()) > 0) {
            setReady(false);
        } else {
            setReady(true);
        }
    }

    private String getLogTag() {
        return decode((short) -24, -889251180, -32, -2102114355, (byte) 104).intern() + tag + decode((short) 126, -889251222, -52, -2102114335, (byte) -44).intern();
    }
    private static String decode(short key, int tab1, int tab2, int tab3, byte tab4) {
        StringBuilder sb = new StringBuilder();
        int len = tab2 + decodeShift;
        // a length of -1 means the real length is read from the table
        boolean lengthFromTable = len == -1;
        if (lengthFromTable) {
            if (decodeBytes != null) {
                rotationIndex = (rotation + 43) % 128;
                len = (byte) (decodeBytes[decodeSeedA + tab3] + decodeShift);
            } else {
                len = (short) (decodeBytes[decodeSeedA + tab3] + decodeShift);
            }
        }
        if (len > 0) {
            rotation = (rotationIndex + 17) % 128;
            int i = decodeSeedA + (tab3 + len - 2) + (lengthFromTable ? 1 : 0);
            char c = (char) (decodeSeedB + tab1);
            sb.append(c);
            for (int j = 1; j < len; j++) {
                if (decodeBytes != null) {
                    rotationIndex = (rotation + 53) % 128;
                    c = (char) (((byte) (decodeBytes[i] + key) ^ tab4) + c);
                } else {
                    c = (char) (((short) (decodeBytes[i] + key) ^ tab4) + c);
                }
                sb.append(c);
                i--;
            }
        }
        return sb.toString();
    }
}
