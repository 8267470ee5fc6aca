/*
 * Delivers BroadcastRegistry's queued intents on the looper it was built with: on MSG_DISPATCH it
 * copies pendingDispatches under the registry's lock, clears the queue, then calls each matched
 * receiver's onReceive outside the lock.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class DispatchHandler extends Handler {
	static final int MSG_DISPATCH = 1;
	private BroadcastRegistry owner;

	DispatchHandler(BroadcastRegistry owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_DISPATCH:
				// Repeats until the queue is empty, so intents dispatched by receivers during
				// delivery are handled in this same message.
				while (true) {
					final BroadcastRegistry.PendingDispatch[] dispatches;

					synchronized (owner.receiverFilters) {
						int size = owner.pendingDispatches.size();
						if (size <= 0) {
							return;
						}

						dispatches = new BroadcastRegistry.PendingDispatch[size];
						owner.pendingDispatches.toArray(dispatches);
						owner.pendingDispatches.clear();
					}

					for (BroadcastRegistry.PendingDispatch dispatch : dispatches) {
						for (int j = 0; j < dispatch.matchedEntries.size(); j++) {
							dispatch.matchedEntries.get(j).receiver.onReceive(owner.context, dispatch.intent);
						}
					}
				}

			default:
				super.handleMessage(msg);
		}
	}
}
