/*
 * Keeps an in-process registry of receivers and their intent filters, and delivers matching
 * intents to them later on the main looper. registerReceiver indexes each entry both by receiver
 * and by every action in its filter, and unregisterReceiver walks those indexes back to remove it.
 * dispatchIntent looks up entries by the intent's action, runs IntentFilter.match on each, queues
 * a PendingDispatch and posts one MSG_DISPATCH to DispatchHandler, which drains the queue. Both
 * maps and the queue are guarded by the receiverFilters monitor, which DispatchHandler also takes.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class BroadcastRegistry {

	/**
	 * Maps each receiver to every filter it was registered with, so unregistration can find the
	 * actions to purge; its monitor is the one lock shared by this class and DispatchHandler.
	 */
	final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receiverFilters = new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();
	/**
	 * Maps an action string to the entries whose filter lists it; a filter with several actions
	 * puts the same entry under each of them.
	 */
	private final HashMap<String, ArrayList<ReceiverEntry>> actionReceivers = new HashMap<String, ArrayList<ReceiverEntry>>();
	/**
	 * Matched intents waiting for delivery; dispatchIntent appends to it and DispatchHandler
	 * copies and clears it, both under the receiverFilters lock.
	 */
	final ArrayList<PendingDispatch> pendingDispatches = new ArrayList<PendingDispatch>();
	private final DispatchHandler handler;
	final Context context;

	/**
	 * Created lazily by getInstance and guarded by lock.
	 */
	private static BroadcastRegistry instance; 
	private static final Object lock = new Object();

	private static long decodeKey = -5240608059898959001L;
	private static char[] decodeTable = {};

	/**
	 * Builds the log tag and message text that dispatchIntent uses, taking len chars from
	 * decodeTable at offset and mixing in xorVal and the position-dependent key.
	 */
	private static String decodeString(int len, int offset, char xorVal) {
		char data[] = new char[len];
		for (int i = 0; i < len; i++) {
			data[i] = (char)((int) xorVal ^ (i * decodeKey) ^ (int)decodeTable[offset+i]);
		}
		return new String(data);
	}

	/**
	 * Pairs one filter with its receiver. matched is set once an entry is picked during a
	 * dispatchIntent call and reset before the dispatch is queued, so an entry that appears twice
	 * in one action's list is delivered only once.
	 */
	final static class ReceiverEntry {
		final IntentFilter filter;
		final ActionReceiver receiver;

		boolean matched;

		private static int[] decodeKeys = {};
		/**
		 * Splits each pair of ints into four chars, passes them through BlockCipher.encryptBlock
		 * with a copy of decodeKeys, and keeps the first len chars of the result.
		 */
		private static String decodeString(int[] keys, int len) {
			char data[] = new char[keys.length*2];
			char litData[] = new char[4];
			int[] keyCopy = decodeKeys.clone();
			for (int i = 0; i < keys.length; i += 2) {
				litData[0] = (char)(keys[i]>>>16);
				litData[1] = (char)keys[i];
				litData[2] = (char)(keys[i+1]>>>16);
				litData[3] = (char)keys[i+1];
				BlockCipher.encryptBlock(litData, keyCopy);
				data[2*i] = litData[0];
				data[2*i+1] = litData[1];
				data[2*i+2] = litData[2];
				data[2*i+3] = litData[3];
			}
			return new String(data, 0, len);
		}

		ReceiverEntry(IntentFilter filter, ActionReceiver receiver) {
			this.filter = filter;
			this.receiver = receiver;
		}

		@Override
		public String toString() {
			// Puts the receiver and the filter between fixed text pieces; 128 is only the
			// builder's starting capacity.
			StringBuilder builder = new StringBuilder(128);
			builder.append(decodeString(new int[]{}, 9).intern()).append(receiver);
			builder.append(decodeString(new int[]{}, 8).intern()).append(filter).append(decodeString(new int[]{}, 1).intern());
			return builder.toString();
		}
	}

	/**
	 * The first caller's application context is kept, so the singleton holds no activity; later
	 * callers' contexts are ignored.
	 */
	public static BroadcastRegistry getInstance(Context context) {
		synchronized(lock) {
			if (instance == null)
				instance = new BroadcastRegistry(context.getApplicationContext());
			return instance;
		}
	}

	private BroadcastRegistry(Context context) {
		this.context = context;
		// Bound to the main looper, so receivers run on the main thread whichever thread called
		// dispatchIntent.
		handler = new DispatchHandler(this, context.getMainLooper());
	}

	/**
	 * Registering the same receiver and filter twice stores them twice and delivers twice; a
	 * filter with no actions is stored but can never match a dispatch.
	 */
	public final void registerReceiver(ActionReceiver receiver, IntentFilter filter) {
		synchronized (receiverFilters) {
            ReceiverEntry entry = new ReceiverEntry(filter, receiver);

	        // Update the receiver map
            {
	            ArrayList<IntentFilter> filters = receiverFilters.get(receiver);
	            if (filters == null) {
		            filters = new ArrayList<IntentFilter>(1);
		            receiverFilters.put(receiver, filters);
	            }
	            filters.add(filter);
            }

	        for (int i = 0; i < filter.countActions(); i++) {
		        // Record the action string in the broadcast map
		        String action = filter.getAction(i);
				ArrayList<ReceiverEntry> entries = actionReceivers.get(action);
		        if (entries == null) {
			        entries = new ArrayList<ReceiverEntry>(1);
			        actionReceivers.put(action, entries);
		        }
		        entries.add(entry);
	        }
        }
	}

	/**
	 * Removes every filter of the receiver and, for each of their actions, every entry holding
	 * this same receiver object; an unknown receiver returns at once.
	 */
	public final void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (receiverFilters) {
			ArrayList<IntentFilter> filters = receiverFilters.remove(receiver);
			if (filters == null) {
				return;
			}

			for (int i = 0; i < filters.size(); i++) {
				IntentFilter filter = filters.get(i);
				for (int j=0; j < filter.countActions(); j++) {
					String action = filter.getAction(j);
					ArrayList<ReceiverEntry> receivers = actionReceivers.get(action);
					if (receivers != null) {
						for (int k = 0; k < receivers.size(); k++) {
							if (receivers.get(k).receiver == receiver) {
								receivers.remove(k);
								// Step back so the element that shifted into slot k is checked
								// too.
								k--;
							}
						}
						// Empty lists are dropped so dispatchIntent returns early for actions with
						// no receivers left.
						if (receivers.size() <= 0)
							actionReceivers.remove(action);
					}
				}
			}
		}
	}

	public final void unregisterAll() {
		synchronized (receiverFilters) {
			// Iterates over a copy because unregisterReceiver removes keys from receiverFilters;
			// the monitor is reentrant, so the nested synchronized there does not block.
			for (BroadcastReceiver receiver : new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>(receiverFilters).keySet()) {
				this.unregisterReceiver(receiver);
			}
		}
	}

	/**
	 * Returns true only when at least one entry matched and a delivery was queued; false when the
	 * manager is disabled, no entry lists the action, or no filter matches. Receivers run later,
	 * never inside this call.
	 */
	public final boolean dispatchIntent(Intent intent) {
		if (TracebackManager.getInstance().isDisabled()) {
			return false;
		}

		synchronized(receiverFilters) {
			final String action = intent.getAction();
			// Takes the intent's explicit type or, for content data, asks the content resolver,
			// which is the type IntentFilter.match compares.
			final String type = intent.resolveTypeIfNeeded(context.getContentResolver());
			final Uri data = intent.getData();
			final String scheme = intent.getScheme();
			final Set<String> categories = intent.getCategories();

			// Matching steps are logged only when the sender set FLAG_DEBUG_LOG_RESOLUTION.
			final boolean debug = ((intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0);
			if (debug) Log.v(decodeString(21, 0, '\0').intern(), decodeString(15, 21, '\u4a51').intern() + type
					+ decodeString(8, 36, '\0').intern() + scheme + decodeString(11, 44, '\0').intern() + intent);

			// Look up the receivers registered for the intent's action
			ArrayList<ReceiverEntry> entries = actionReceivers.get(intent.getAction());
			if (entries == null)
				return false;

			if (debug) Log.v(decodeString(21, 0, '\0').intern(), decodeString(13, 55, '\u498a').intern() + entries);

			ArrayList<ReceiverEntry> matches = null;
			for (int i = 0; i < entries.size(); i++) {
				ReceiverEntry entry = entries.get(i);
				if (debug) Log.v(decodeString(21, 0, '\0').intern(), decodeString(24, 68, '\udb4e').intern() + entry.filter);

				if (entry.matched) {
					if (debug) Log.v(decodeString(21, 0, '\0').intern(), decodeString(31, 92, '\0').intern());
				} else {
					// A non-negative result means a match; a negative one is a NO_MATCH_* code.
					// The last argument is only the log tag.
					int match = entry.filter.match(action, type, scheme, data, categories, decodeString(21, 0, '\0').intern());
					if (match >= 0) {
						if (debug) Log.v(decodeString(21, 0, '\0').intern(), decodeString(27, 123, '\u2b05').intern() + Integer.toHexString(match));
						if (matches == null) {
							matches = new ArrayList<ReceiverEntry>();
						}
						matches.add(entry);
						entry.matched = true;
					} else {
						if (debug) {
							String reason;
							switch (match) {
								case IntentFilter.NO_MATCH_ACTION: reason = decodeString(6, 150, '\uf12f').intern(); break;
								case IntentFilter.NO_MATCH_CATEGORY: reason = decodeString(8, 156, '\u2407').intern(); break;
								case IntentFilter.NO_MATCH_DATA: reason = decodeString(4, 164, '\0').intern(); break;
								case IntentFilter.NO_MATCH_TYPE: reason = decodeString(4, 168, '\u6bff').intern(); break;
								default: reason = decodeString(14, 172, '\0').intern(); break;
							}
							Log.v(decodeString(21, 0, '\0').intern(), decodeString(24, 186, '\0').intern() + reason);
						}
					}
				}
			}

			// Flags are reset before queuing so the next call starts clean; the matches list
			// belongs to the PendingDispatch from here on.
			if (matches != null) {
				for (int i = 0; i < matches.size(); i++) {
					matches.get(i).matched = false;
				}
				pendingDispatches.add(new PendingDispatch(intent, matches));
				// At most one MSG_DISPATCH is pending, because the handler drains every queued
				// dispatch in one pass.
				if (!handler.hasMessages(DispatchHandler.MSG_DISPATCH))
					handler.sendEmptyMessage(DispatchHandler.MSG_DISPATCH);
				return true;
			}

			return false;
		}
	}

	/**
	 * Holds one intent with the entries it matched at dispatch time, so a receiver unregistered
	 * afterwards still gets this intent.
	 */
	static final class PendingDispatch {
		final Intent intent;
		final ArrayList<ReceiverEntry> matchedEntries;

		PendingDispatch(Intent intent, ArrayList<ReceiverEntry> matchedEntries) {
			this.intent = intent;
			this.matchedEntries = matchedEntries;
		}
	}
}
