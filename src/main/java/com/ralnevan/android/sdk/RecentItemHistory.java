package com.ralnevan.android.sdk;

import java.util.LinkedList;

/**
 * This class enables managing a small set of recently seen items. It provides
 * helper functions for checking the state and the frequency of items.
 */
class RecentItemHistory {
	public static RecentItemHistory instance = null;
	protected LinkedList<LocationData> history;
	private boolean isRepeating = false;
	private int similarStreak = 0;

	/**
	 * Get the singleton instance of the recent items history.
	 */
	public static RecentItemHistory getInstance() {
		if (instance == null)
			instance = new RecentItemHistory();

		return instance;
	}

	protected RecentItemHistory() {
		history = new LinkedList<LocationData>();
	}

	private boolean isRepeating() {
		return isRepeating;
	}

	private boolean hasLongStreak() {
		return similarStreak > 2;
	}

	/**
	 * Add an item to the history. If the amount of recently seen items exceeds
	 * the maximum number of five, the oldest item will be discarded.
	 * 
	 * @param item The location item to add to recent history.
	 */
	public void add(LocationData item) {
		// At five entries the oldest is dropped first, so the history never holds more than five
		// items.
		if (history.size() >= 5)
			history.poll();

		history.offer(item);

		// Both flags are recomputed after every add, from the history as it stands after the
		// insert.
		updateRepeatFlag();

		updateSimilarStreak();
	}

	/**
	 * Get the most recently seen item.
	 * 
	 * @return Return the most recent location item that was seen.
	 */
	public LocationData getLast() {
		return history.isEmpty() ? null : history.getLast();
	}

	/**
	 * Get the current history state. This tells to what degree similar items
	 * have been seen. Sequences of similar and repeating items may change the
	 * recommended location updating heuristics.
	 * 
	 * @return 1 for repeating items, 2 for a long sequence of similar items, 0 otherwise.
	 */
	public int getState() {
		// Repetition wins over a long streak, so state 2 is reported only when the repeat flag is
		// clear.
		return isRepeating() ? 1
				: hasLongStreak() ? 2 : 0;
	}

	protected void updateRepeatFlag() {
		if (history.size() < 3) {
			isRepeating = false;
			return;
		}

		LocationData latest = getLast();
		int lastIndex = history.size() - 1;
		// Compares the latest item against the three entries before it, so four identical items in
		// a row are needed. With five items this checks indexes 1 to 3.
		for (int i = lastIndex - 2; i < lastIndex; i++) {
			if (!latest.equals(history.get(i))) {
				isRepeating = false;
				return;
			}
		}

		isRepeating = true;
	}

	protected void updateSimilarStreak() {
		LocationData latest = getLast();
		int index = history.size() - 1;
		// With a single item there is nothing to compare, and the streak keeps its previous value.
		if (index <= 0)
			return;

		boolean isAllSimilar = true;
		boolean isAllSameCellAndWifi = false;

		for (int i = 0; i < index; i++) {
			LocationData record = history.get(i);
			if (!latest.isSimilar(record)) {
				isAllSimilar = false;
				isAllSameCellAndWifi = false;
				break;
			}
		}

		if (isAllSimilar && (index > 0)) {
			for (int i = 0; i < index; i++) {
				LocationData record = history.get(i);

				// Only the last record compared decides the flag; the loop stops at the first
				// record sharing both primary cell tower and primary wifi access point.
				isAllSameCellAndWifi = Comparer.areEqual(
						latest.findPrimaryCellTower(), record.findPrimaryCellTower())
						&& Comparer.areEqual(latest.findPrimaryWifiAccessPoint(), record
								.findPrimaryWifiAccessPoint());
				if (isAllSameCellAndWifi)
					break;
			}
		} else {
			isAllSameCellAndWifi = false;
		}

		// The streak counts consecutive adds that met both conditions; any other add resets it to
		// zero.
		if ((isAllSimilar) && (isAllSameCellAndWifi))
			similarStreak++;
		else
			similarStreak = 0;
	}
}
