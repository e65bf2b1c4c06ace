/*
 * Builds and parses group names of the form off_the_record_N, where N is a whole number read as a
 * duration, and finds such a group among a user's vCard or roster groups. The default duration is
 * 30.
 */
package com.selvovia.messenger.utils.misc;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smackx.packet.VCard;

public abstract class ConstantsHelper extends Constants {

	private static final class GroupOffTheRecordCache {
		/**
		 * The holder class creates this map on first use, and it caches at most four names keyed
		 * by duration.
		 */
		public static final SparseArray<String> INSTANCE = new SparseArray<String>(4);
	}

	public static final String GROUP_OFF_THE_RECORD_DEFAULT = getGroupOffTheRecord(30);
	private static final Pattern offTheRecordPattern = Pattern.compile(String.format("^%s_(\\d+)$", "off_the_record"));

	public static String getGroupOffTheRecord(int duration) {
		final SparseArray<String> groupOffTheRecordCache = GroupOffTheRecordCache.INSTANCE;
		synchronized (groupOffTheRecordCache) {
			String group = groupOffTheRecordCache.get(duration);
			if (group == null) {
				if (groupOffTheRecordCache.size() + 1 > 4) {
					// SparseArray keeps its keys sorted, so eviction drops the smallest cached
					// duration: with 10, 20, 30 and 60 cached, asking for 5 removes 10.
					groupOffTheRecordCache.remove(groupOffTheRecordCache.keyAt(0));
				}
				group = String.format("%s_%d", "off_the_record", duration);
				groupOffTheRecordCache.put(duration, group);
			}
			return group;
		}
	}

	public static int getGroupOffTheRecordDuration (VCard vCard) {
		return getGroupOffTheRecordDuration(retrieveGroupOffTheRecord(vCard.getUserGroups()));
	}

	public static int getGroupOffTheRecordDuration(String groupOTR) {
		// Returns -1 for null or non-matching names; "off_the_record_45" yields 45, and digits
		// beyond the int range make parseInt throw.
		int result = -1;
		if (groupOTR != null) {
			Matcher m;
			synchronized (offTheRecordPattern) {
				m = offTheRecordPattern.matcher(groupOTR);
			}
			if (m.matches()) {
				result = Integer.parseInt(m.group(1), 10);
			}
		}
		return result;
	}

	public static String retrieveGroupOffTheRecord(Collection<String> groups) {
		// Null or empty input yields null, a collection with no matching name yields the default,
		// and otherwise the first match in iteration order is returned.
		if (groups != null && !groups.isEmpty()) {
			for (String s : groups) {
				if (offTheRecordPattern.matcher(s).matches()) {
					return s;
				}
			}
		} else {
			return null;
		}

		return GROUP_OFF_THE_RECORD_DEFAULT;
	}

	public static String retrieveGroupOffTheRecord(RosterEntry rosterEntry) {
		String s;
		if (rosterEntry != null && !rosterEntry.getGroups().isEmpty()) {
			ArrayList<String> grps = new ArrayList<String>();
			for (RosterGroup group : rosterEntry.getGroups()) {
				grps.add(group.getName());
			}
			s = retrieveGroupOffTheRecord(grps);
		} else {
			// Unlike the collection overload, a missing entry or an entry with no groups gets the
			// default, not null.
			s = GROUP_OFF_THE_RECORD_DEFAULT;
		}
		return s;
	}
}
