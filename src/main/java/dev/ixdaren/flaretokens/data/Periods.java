/*
 * Builds string keys for the day, ISO week, month and year that contain a date, plus a fixed
 * all-time key, all from LocalDate.now() in the system default zone. now gives the keys a new
 * earning adds to, key maps a period word to a single key, kind normalises the word, and keep
 * lists the keys of the current and previous periods, so any other bucket can be dropped. Each
 * call reads the clock itself, so results change at midnight.
 */
package dev.ixdaren.flaretokens.data;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The period an earning belongs to, as the key it files under.
 */
public final class Periods {

	static final String ALL = "all";

	// Bucket-keeping helpers, one per period kind. Week numbers use ISO-8601
	// (Monday-start): a week belongs to the year its Thursday is in, so the
	// last days of December can file under a week numbered 1.

	private Periods() {
	}

	static String day(LocalDate d) {
		// The key is "d" followed by the date's ISO yyyy-MM-dd text, which sorts in date order.
		return "d" + d;
	}

	static String week(LocalDate d) {
		// Uses the week-based year rather than the calendar year, so a late-December day in week 1
		// gets the next year's number and "-01".
		return "w" + d.get(IsoFields.WEEK_BASED_YEAR) + "-" + String.format(Locale.ROOT, "%02d", d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
	}

	static String month(LocalDate d) {
		return "m" + d.getYear() + "-" + String.format(Locale.ROOT, "%02d", d.getMonthValue());
	}

	static String year(LocalDate d) {
		return "y" + d.getYear();
	}

	/** The keys an earning files under right now: day, week, month, year and all. */
	public static String[] now() {
		LocalDate d = LocalDate.now();
		return new String[] { day(d), week(d), month(d), year(d), ALL };
	}

	/** The canonical period words. */
	public static final String[] KINDS = { "daily", "yesterday", "weekly", "last-week", "monthly", "last-month", "yearly", "last-year", "alltime" };

	/** The bucket key for a period word, or null when it names no bucket we keep. */
	public static String key(String kind) {
		LocalDate d = LocalDate.now();
		// Both the canonical words and their short forms are accepted; null, or anything unlisted,
		// returns null.
		String s = kind == null ? "" : kind.toLowerCase(Locale.ROOT);
		switch (s) {
			case "daily":
			case "day":
			case "today":
				return day(d);
			case "yesterday":
				return day(d.minusDays(1));
			case "weekly":
			case "week":
				return week(d);
			case "last-week":
			case "lastweek":
				// minusWeeks(1) always lands in the previous ISO week, including across a year
				// boundary.
				return week(d.minusWeeks(1));
			case "monthly":
			case "month":
				return month(d);
			case "last-month":
			case "lastmonth":
				// minusMonths clamps the day of month, so the 31st moves to the last day of a
				// shorter previous month, which still falls in the right month.
				return month(d.minusMonths(1));
			case "yearly":
			case "year":
				return year(d);
			case "last-year":
			case "lastyear":
				return year(d.minusYears(1));
			case "alltime":
			case "all":
			case "all-time":
				return ALL;
			default:
				return null;
		}
	}

	/** The canonical period word for any accepted form, or null. */
	public static String kind(String s) {
		s = s == null ? "" : s.toLowerCase(Locale.ROOT);
		switch (s) {
			case "daily":
			case "day":
			case "today":
				return "daily";
			case "yesterday":
				return "yesterday";
			case "weekly":
			case "week":
				return "weekly";
			case "last-week":
			case "lastweek":
				return "last-week";
			case "monthly":
			case "month":
				return "monthly";
			case "last-month":
			case "lastmonth":
				return "last-month";
			case "yearly":
			case "year":
				return "yearly";
			case "last-year":
			case "lastyear":
				return "last-year";
			case "alltime":
			case "all-time":
				return "alltime";
			default:
				return null;
		}
	}

	/** The buckets worth keeping: the current and previous of each, plus the running total. */
	public static Set<String> keep() {
		LocalDate d = LocalDate.now();
		// Two buckets per period kind plus ALL gives nine keys, covering every key that key() can
		// return.
		Set<String> out = new HashSet<>();
		out.add(day(d));
		out.add(day(d.minusDays(1)));
		out.add(week(d));
		out.add(week(d.minusWeeks(1)));
		out.add(month(d));
		out.add(month(d.minusMonths(1)));
		out.add(year(d));
		out.add(year(d.minusYears(1)));
		out.add(ALL);
		return out;
	}
}
