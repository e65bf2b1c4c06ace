package com.selvovia.messenger.utils.misc;

import java.util.Comparator;
import java.util.List;

public abstract class CollectionUtils {
	/**
	 * Looks for position for newItem in already sorted list (consider to apply it to a sortedSet, because it is already sorted and has a {@link java.util.Set} unique logic)
	 *
	 * @param items already sorted items list
	 * @param newItem new item to search insert position for
	 * @param comparator {@link java.util.Comparator}, according to which the list is sorted
	 * @param <T> declared type
	 * @return result position in which you can safely {@link java.util.List#add(int, Object)} newItem
	 */
	public static <T> int getPositionForItem (List<T> items, T newItem, Comparator<T> comparator) {
		int cnt = items.size();
		int l = 0;
		int r = cnt;
		int mid = 0;
		int comparedResult = 0;
		if (cnt == 1) {
			comparedResult = comparator.compare(newItem, items.get(0));
			if (comparedResult < 0) {
				return 0;
			}
			return 1;
		} else if (cnt > 1) {
			do {
				mid = l + (r - l) / 2;
				comparedResult = comparator.compare(newItem, items.get(mid));
				if (comparedResult < 0) {
					r = mid;
				} else if (comparedResult > 0) {
					l = ++mid;
				} else {
					return mid;
				}
			} while (l < r);
		}
		return mid;
	}
}
