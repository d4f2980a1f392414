package dev.ixdaren.flaretokens.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

/** The streak and reward rules of the daily reward, on the stored state. */
class DailyTest {

    private static final LocalDate TODAY = LocalDate.of(2026, 3, 10);

    @Test
    void streakFollowsTheStoredClaimDate() {
        // First claim pays day 1, a second one the same day is refused.
        assertEquals(1, Daily.next(Daily.parse(null), TODAY));
        assertEquals(-1, Daily.next(Daily.parse("2026-03-10|1"), TODAY));
        // Claimed yesterday: day 2; a missed day starts over and the shown streak drops to 0.
        assertEquals(2, Daily.next(Daily.parse("2026-03-09|1"), TODAY));
        assertEquals(1, Daily.next(Daily.parse("2026-03-08|5"), TODAY));
        assertEquals(5, Daily.current(Daily.parse("2026-03-09|5"), TODAY));
        assertEquals(0, Daily.current(Daily.parse("2026-03-08|5"), TODAY));
    }

    @Test
    void rewardListRepeatsLastOrStartsOver() {
        assertEquals(1, Daily.index(2, 3, false));
        assertEquals(2, Daily.index(5, 3, true));
        assertEquals(1, Daily.index(5, 3, false));
        assertEquals(-1, Daily.index(1, 0, true));
    }

    @Test
    void offsetZones() {
        assertEquals(ZoneOffset.ofHoursMinutes(-5, -30), Daily.zone("gmt-05:30").getRules().getOffset(TODAY.atStartOfDay()));
        assertEquals(ZoneOffset.ofHours(2), Daily.zone("UTC+2").getRules().getOffset(TODAY.atStartOfDay()));
    }
}
