/*
 * Runs one attribution fetch off the main thread and reports only through a ResultListener. When
 * the device is online it builds device info and either POSTs it or sends a plain GET, depending
 * on forceRefresh. A 200 body is parsed as JSON and passed to onSuccess, and any other outcome
 * goes to onFailure. When offline it registers a NetworkConnectedEvent, which retries with the
 * same endpoint, callback and forceRefresh once the network comes up.
 */
package com.dralatec.traceback.attribution;

import android.os.AsyncTask;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

final class FetchTask extends AsyncTask<Object, Object, Object> {

    private static char[] alphabet = {  };

    private static int shift = 148;

    private static boolean useDefault = true;

    private static boolean useCache = true;

    private static int seed = 1;

	private String endpoint;
	private ResultListener callback;
	final boolean forceRefresh;
	
	FetchTask (String endpoint, ResultListener callback, boolean forceRefresh) {
		this.endpoint = endpoint;
		this.callback = callback;
		this.forceRefresh = forceRefresh;
	}

    /**
     * Reads the input's bytes from last to first, maps each through the alphabet table and
     * subtracts shift, so the output has one character per input byte.
     */
    private static String decodeText (String text) {
        byte[] raw;
        try {
            raw = text.getBytes("");
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }
        if (useCache) {
            char[] x = new char[raw.length];
            for (int i = 0; i < x.length; ++i) {
                x[i] = (char) ((int) alphabet[raw[raw.length - 1 - i] + 127] - shift);
            }
            return new String(x);
        }
        // The alternative code tables are never set, so these paths fail on a null array
        if (!useDefault) {
            int[] codes = null;
            char[] x = new char[codes.length];
            for (int i = 0; i < x.length; ++i) {
                x[i] = (char) ((int) alphabet[codes[x.length - 1 - i] - 127] - shift);
            }
            return new String(x);
        }
        char[] codes = null;
        char[] x = new char[codes.length];
        for (int i = 0; i < x.length; ++i) {
            x[i] = (char) ((int) alphabet[codes[x.length - 1 - i] - 127] - shift);
        }
        return new String(x);
    }

	@Override
	protected final Object doInBackground (Object... args) {
		// The listener comes from args[1], not from the callback field. This cast and index sit
		// outside the try, so fewer than two arguments, or a non-listener in that slot, throws
		// instead of reporting failure.
		final ResultListener callbackCopy = (ResultListener) args[1];
		if (NetworkReceiver.isConnected()) {
            try {
                JSONObject info = DeviceUtils.buildDeviceInfo(
                        TracebackManager.getInstance().getBaseInfo(), true, false);
                HttpResponse response = this.forceRefresh
                        ? HttpRequester.post(info, this.endpoint)
                        : HttpRequester.get(this.endpoint);
                if (response != null && response.getStatus().getCode()
                        == HttpURLConnection.HTTP_OK) {
                    String body = HttpRequester.getResponseBody(response);
                    LogUtils.LogDebug (decodeText("").intern(),
                            decodeText("").intern() + body);
                    JSONObject bodyJson = new JSONObject(body);
                    callbackCopy.onSuccess(bodyJson);
                    // Returning here keeps onFailure from also firing after a successful response.
                    return null;
                }
                decodeText("").intern();
                callbackCopy.onFailure(response);
            } catch (Exception e) {
                decodeText("").intern();
                e.getLocalizedMessage();
                callbackCopy.onFailure(null);
            }
		}
        else {
            // No listener method runs now. The event keeps this task so that the retry reuses its
            // forceRefresh flag.
            NetworkConnectedEvent networkConnectedEvent =
                    new NetworkConnectedEvent(this, this.endpoint, this.callback);
            DeviceUtils.registerEventReceiver(
                    TracebackManager.getInstance().getContext(),
                    LocalEventConsts.EVENT_NETWORK_CONNECTED,
                    networkConnectedEvent
            );
        }
		return null;
	}

    /**
     * Casting to the type parameter lets a checked exception escape without a throws clause. The
     * RuntimeException return type only exists so callers can write throw sneakyThrow(e) and the
     * compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
        throw (T) thrown;
    }
}
