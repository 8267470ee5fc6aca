/*
 * Background loop that turns notifications on the manager's monitor into delayed reschedules. On
 * each wake-up it fetches the scheduler's handler if it has none yet and drops everything already
 * queued there. It then posts one RescheduleRunnable, after the manager's delay when one applies
 * and at once otherwise. An interrupt cancels scheduling and ends the loop.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class SchedulerThread extends SafeRunnable {

    final TracebackManager manager;

    private static char mask = '\uc60c';

    /**
     * The output has as many characters as transform. Copies of two key arrays are adjusted by
     * key1 and key2 and mixed at each position. One of their first four cells is XORed with the
     * input character and with mask, so transform2 needs at least four characters and a at least
     * three.
     */
    private static String decodeText (String a, String transform,
                                      char key1, String transform2,
                                      int key2) {
        char[] x = transform2.toCharArray();
        char[] v = transform.toCharArray();
        char[] w = a.toCharArray();
        char[] xCopy = x.clone();
        char[] wCopy = w.clone();
        xCopy[0] ^= key1;
        wCopy[2] += (char) key2;
        char[] deco = new char[v.length];
        for (int i = 0; i < deco.length; ++i) {
            ArrayMixer.mix(xCopy, wCopy, i);
            char xor = (char) (xCopy[(i + 3) % 4] ^ v[i]);
            deco[i] = (char) (xor ^ mask);
        }
        return new String(deco);
    }
	
	SchedulerThread(TracebackManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void safeRun() {
        LogUtils.LogDebug(decodeText("\0\0\0\0", "", '\u85a7', "", 0)
                .intern(),
                decodeText("\0\0\0\0", "", '\ubb99', "", 0).intern());
        // wait() clears the interrupt flag when it throws, so the break below, not this check, is
        // what normally ends the loop.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                synchronized (this.manager) {
                    this.manager.wait();
                    if (this.manager.handler == null)
                        this.manager.handler =
                                TracebackManager.getScheduler().getHandler();
                    if (this.manager.handler != null) {
                        // Clearing every callback and message on this handler means several quick
                        // notifications leave only one pending reschedule.
                        this.manager.handler.removeCallbacksAndMessages(null);
                        this.manager.handler.postDelayed(new RescheduleRunnable(this),
                                TracebackManager.isDelayed(this.manager) ? TracebackManager.getDelay(this.manager) : 0L);
                    }
                }
            } catch (InterruptedException e) {
                LogUtils.LogError(decodeText("\0\0\0\0", "", '\u85a7', "", 0)
                        .intern(),
                        decodeText("\0\0\0\0", "", '\0', "", -2049514141).intern());
                synchronized (this.manager) {
                    TracebackManager.cancelScheduling(this.manager);
                }
                break;
            }
        }
	}
}
