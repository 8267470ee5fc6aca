/*
 * For each name in TracebackManager.packageNames, builds a class name and hands it, with the
 * stored activity, to TracebackManager.scanPackage. The name joins DralatecTraceback's package
 * name, two decoded strings, the lowercased name and the name as given.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;

final class PackageScanRunnable extends SafeRunnable {

    private TracebackManager manager;
    private Activity activity;

    private static long key = -3874175930650581696L;

    /**
     * The first character is a per-string key and is dropped, so the result is one character
     * shorter than the input. Each later character is XORed with its index times that key and with
     * key, and only the low 16 bits survive the cast to char.
     */
    private static String decodeText (String string) {
        char[] array =  string.toCharArray();
        char first = array[0];
        char[] decoded =  new char[array.length - 1];
        for (int i = 1 ; i < array.length; ++i) {
            decoded[i - 1] = (char) ((int) array[i] ^ i * first ^ key);
        }
        return new String(decoded);
    }

    PackageScanRunnable(TracebackManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

	@Override
	public final void safeRun() {
		for (String packageName : TracebackManager.packageNames) {
            String packageClassName =
					DralatecTraceback.class.getPackage().getName() +
                            decodeText("").intern() + packageName.toLowerCase() +
                            decodeText("").intern() + packageName;
			TracebackManager.scanPackage(this.manager, packageClassName, this.activity);
		}
	}
}
