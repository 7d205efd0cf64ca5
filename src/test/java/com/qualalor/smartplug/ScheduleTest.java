/*
 * Drives slot 0's schedule screen and the schedule text behind it. The gateway's text is a
 * two-digit entry count followed by seven-character entries. Each entry is a flag digit, a
 * two-digit hex day mask and an HHMM time. A separate last-event text feeds the history line.
 * Tests compare the list rows and that text before and after adds, edits, deletions and toggles,
 * reading it from the gateway or through GetSchedule and SetSchedule.
 */
package com.qualalor.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScheduleTest extends AppTest {
    /**
     * Kept so that a test can recreate the screen.
     */
    ActivityController<ScheduleActivity> schedule;

    /** Opens slot 0's schedule screen from the main screen. */
    ScheduleActivity openSchedule() {
        // Slot 0 is made active before the main screen opens, so the schedule screen opens for it,
        // titled with its default name "0".
        gateway.active[0] = '1';
        click(openMain(), R.id.btn_schedule);
        schedule = next(ScheduleActivity.class);
        return schedule.get();
    }

    static int rows(ScheduleActivity s) {
        return ((ListView) s.findViewById(R.id.mList)).getAdapter().getCount();
    }

    @Test
    public void scheduleListsAddsAndDeletesEntries() {
        // Two entries: flag 7 with days 0A at 08:30, and flag 3 with days 02 at 12:00. The event
        // "24031512301" shows as switched ON at 12:30, March 15.
        gateway.schedule[0] = "02" + "70A0830" + "3021200";
        gateway.lastEvent[0] = "24031512301";
        ScheduleActivity s = openSchedule();
        assertEquals("0 Schedule", text(s, R.id.sched_title));
        assertEquals(2, rows(s));
        assertEquals("Switched ON at 12:30, March 15", text(s, R.id.sched_info));

        // The screen is recreated while the add dialog is open, and the dialog on top is then
        // filled in.
        click(s, R.id.btn_addschd);
        schedule.recreate();
        s = schedule.get();
        idle();
        Dialog d = dialog();
        TimePicker t = d.findViewById(R.id.timePicker);
        // 07:15 with the second day button gives the new entry "1040715", which is appended as the
        // third entry, with the count raised to 03.
        t.setHour(7);
        t.setMinute(15);
        d.findViewById(R.id.btn_setday2).performClick();
        click(d, Dialog.BUTTON_POSITIVE);
        assertEquals("03" + "70A0830" + "3021200" + "1040715", gateway.schedule[0]);

        ListView list = s.findViewById(R.id.mList);
        // Long-pressing row 0 and confirming removes the 08:30 entry from the list; after back is
        // pressed, the gateway holds the shortened text with count 02.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(2, rows(s));
        s.onBackPressed();
        assertEquals("02" + "3021200" + "1040715", gateway.schedule[0]);
    }

    // Edits: a tap sends the changed entry at once, cancel keeps it, the row toggle sends it on back
    @Test
    public void scheduleRowsAreEditedAndToggled() {
        gateway.schedule[0] = "01" + "70A0830";
        ScheduleActivity s = openSchedule();
        ListView list = s.findViewById(R.id.mList);
        // populateItems lays out the list rows so that getChildAt(0) returns a view to tap.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        ((TimePicker) dialog().findViewById(R.id.timePicker)).setHour(10);
        // Cancelling after changing the hour leaves the stored entry unchanged.
        click(dialog(), Dialog.BUTTON_NEGATIVE);
        assertEquals("01" + "70A0830", ScheduleActivity.GetSchedule(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        ((TimePicker) dialog().findViewById(R.id.timePicker)).setHour(9);
        // Confirming sends the edited entry at once, so 08:30 becomes 09:30 on the gateway.
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("01" + "70A0930", gateway.schedule[0]);

        shadowOf(list).populateItems();
        // The row toggle alone does not reach the gateway. Pressing back sends the entry with its
        // flag digit changed from 7 to 6 and finishes the screen.
        list.getChildAt(0).findViewById(R.id.toggle_onoff).performClick();
        assertEquals("01" + "70A0930", gateway.schedule[0]);
        click(s, R.id.btn_back);
        assertEquals("01" + "60A0930", gateway.schedule[0]);
        assertTrue(s.isFinishing());
    }

    // The schedule text read from #10n and written back as #70: bits, hex day mask, limits
    @Test
    public void scheduleTextIsReadAndWrittenBack() {
        ScheduleActivity s = openSchedule();
        // An empty gateway schedule reads as "00", and a day mask of FF at 23:59 is accepted
        // exactly as written.
        assertEquals("00", ScheduleActivity.GetSchedule(0));
        assertTrue(ScheduleActivity.SetSchedule("02" + "7FF2359" + "2010000"));
        assertEquals("02" + "7FF2359" + "2010000", ScheduleActivity.GetSchedule(0));

        // Four texts are rejected: a count of 09 or 02 with only one entry, a non-digit count, and
        // a non-hex day mask. The list keeps the two accepted entries.
        assertFalse(ScheduleActivity.SetSchedule("09" + "1010000"));
        assertFalse(ScheduleActivity.SetSchedule("02" + "1010000"));
        assertFalse(ScheduleActivity.SetSchedule("0x"));
        assertFalse(ScheduleActivity.SetSchedule("01" + "1ZZ0000"));
        assertEquals(2, rows(s));

        // Each accepted one-entry text adds a row, so SCHEDULE_MAX minus 2 calls reach the limit
        // and one more call is refused.
        for (int i = 2; i < ScheduleActivity.SCHEDULE_MAX; i++) ScheduleActivity.SetSchedule("01" + "1010000");
        assertFalse(ScheduleActivity.SetSchedule("01" + "1010000"));
        assertEquals(ScheduleActivity.SCHEDULE_MAX, rows(s));
    }

    // The history line: a year of 00, a bad month or malformed text shows nothing
    @Test
    public void historyLineIsShownOnlyForAValidEvent() {
        gateway.schedule[0] = "01" + "1010000";
        // The event "24120109050" ends in 0 and shows as OFF at 09:05, December 1.
        gateway.lastEvent[0] = "24120109050";
        assertEquals("Switched OFF at 09:05, December 1", text(openSchedule(), R.id.sched_info));
        // A year of 00, month 13, or letters in the month each leave the history line empty. The
        // schedule screen is built directly for each case, with the slots already loaded by the
        // first open.
        for (String event : new String[] {"00031512301", "24131512301", "24AB1512301"}) {
            gateway.lastEvent[0] = event;
            ScheduleActivity s = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
            assertEquals(event, "", text(s, R.id.sched_info));
        }
    }
}
