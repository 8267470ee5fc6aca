/*
 * onAdDisplayed logs a debug line and posts a local event whose name joins the displayed-ad
 * constant, a separator and adId, with an empty JSON object as data and the view as emitter. Its
 * text comes from decodeString.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

/**
 * Posts EVENT_INTG_AD_DISPLAYED for an ad's view when it is displayed.
 */
public final class LayoutTracker {

	private static int cursor = 0;
	private static int shift = 106;
	private static char[] decodeTable = {};
	private static boolean enabled = true;
	private static int counter = 1;
	private static boolean active = true;

	/**
	 * Appended to the event name, so each ad posts its display under its own name.
	 */
	private String adId;

	public LayoutTracker(String adId) { this.adId = adId; }

	protected final void onAdDisplayed(View view) {
		LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern());

		LocalEventManager.post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString("").intern() + adId, new JSONObject(), view);
	}

	/**
	 * With active set, reads the input as ISO-8859-1 bytes, walks them from last to first, looks
	 * each one up in decodeTable at byte plus 127 and subtracts shift; for example byte -127 reads
	 * index 0 and byte 0 reads index 127. Any failure is rethrown unchanged.
	 */
	private static String decodeString(String data) {
		try {
			int step = counter + 29;
			cursor = step % 128;
			byte[] encoded = data.getBytes("ISO-8859-1");
			char[] decoded;
			int length;
			int index;
			switch (active ? 1 : 0) {
				case 1: {
					step = counter + 91;
					cursor = step % 128;
					length = encoded.length;
					decoded = new char[length];
					index = 0;
					while (index < length) {
						decoded[index] = (char) ((int) (decodeTable[(int) encoded[(length - 1) - index] + 127] - shift));
						index++;
					}
					return new String(decoded);
				}
				default:
					switch (enabled ? 1 : 0) {
						case 1: {
							step = cursor + 27;
							counter = step % 128;
							length = ((Object[]) null).length;
							decoded = new char[length];
							index = 0;
							while (index < length) {
								decoded[index] = (char) ((int) (decodeTable[((char[]) null)[(length - 1) - index] - 127] - shift));
								index++;
							}
							return new String(decoded);
						}
						default:
							length = ((Object[]) null).length;
							decoded = new char[length];
							index = 0;
							while (index < length) {
								decoded[index] = (char) ((int) (decodeTable[((int[]) null)[(length - 1) - index] - 127] - shift));
								index++;
							}
							return new String(decoded);
					}
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	// Rethrows any throwable unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so checked exceptions pass through without a throws clause;
		// returning RuntimeException lets callers write throw rethrow(th).
		throw (T) thrown;
	}
}
