/*
 * Tests MainActivity's bridge and its InfjCalendar plugin end to end through Launch: each test
 * starts the app with calendars seeded into the in-memory provider, posts plugin calls as the page
 * would, and checks the JSON reply and the rows left in the events and reminders tables. Every
 * test must assign app, because close destroys it after each test.
 */
package com.quameno.infjdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The rows get ids 1 to 4 in order; the expected LIST holds only 1 and 2, so calendar 3
     * (access level 200) and calendar 4 (visible 0) must be left out.
     */
    private static final String CALENDARS = "[{'calendar_displayName':'A','calendar_access_level':700},{'calendar_displayName':'B',"
        + "'calendar_access_level':500},{'calendar_access_level':200},{'calendar_access_level':700,'visible':0}]";
    private static final String LIST = "{\"calendars\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"}]}";
    /**
     * Written with single quotes, which assertReply turns into double quotes; end is start plus
     * 3600000 ms, one hour.
     */
    private static final String EVENT = "'uid':'a1','title':'Walk','start':1798000000000,'end':1798003600000,'calendarId':1";
    private static final String SAVED = "{\"eventId\":\"1\"}";
    private static final String INCOMPLETE = "日程参数不完整";

    private ActivityController<MainActivity> app;

    @After
    public void close() {
        app.destroy();
    }

    /** Calls the plugin as the page does and checks the reply's data, or else its error message. */
    private void assertReply(String expected, String method, String options, boolean yes) throws Exception {
        // Every single quote becomes a double quote, so option values cannot contain an
        // apostrophe.
        String reply = Launch.post(app.get(), ("{'callbackId':'1','pluginId':'InfjCalendar','methodName':'" + method
            + "','options':{" + options + "}}").replace('\'', '"'), yes);
        // An expected value starting with "{" must appear as the reply's data object, for example
        // "data":{"eventId":"1"}; any other value must appear as the start of an error's message.
        assertTrue(reply, reply.contains(expected.startsWith("{") ? "\"data\":" + expected : "{\"message\":\"" + expected + "\""));
    }

    /**
     * With a null projection the columns come in table order, and each row is joined with "|" and
     * ended by a newline; a null column prints as "null".
     */
    private static String rows(Uri uri) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rows.append(cursor.getString(i)).append(i < cursor.getColumnCount() - 1 ? "|" : "\n");
                }
            }
        }
        return rows.toString();
    }

    @Test
    public void startsTheBridgeWithThePageThePluginAndR() throws Exception {
        app = Launch.start("[]", true);
        assertEquals("http://localhost", shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(app.get().getBridge().getPlugin("InfjCalendar"));
        Resources resources = app.get().getResources();
        // Every field of every R inner class must resolve to a resource with the same type and the
        // same entry name, with the dots in resource names matched as underscores.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                    resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void listCalendarsGivesTheVisibleWritableCalendars() throws Exception {
        app = Launch.start(CALENDARS, true);
        assertReply(LIST, "listCalendars", "", false);
    }

    @Test
    public void listCalendarsAsksForPermissionAndFollowsTheAnswer() throws Exception {
        app = Launch.start(CALENDARS, false);
        // Without a grant, the first call's prompt is denied and the error comes back; the next
        // line checks that both permissions were asked for together.
        assertReply("未获得日历权限。你可以下载日历文件，再手动加入系统日历。", "listCalendars", "", false);
        assertEquals(Set.of(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            Set.of(shadowOf(app.get()).getLastRequestedPermission().requestedPermissions));
        // A second call raises the prompt again; this time it is answered yes and the calendars
        // are listed.
        assertReply(LIST, "listCalendars", "", true);
    }

    @Test
    public void saveEventInsertsThenUpdatesTheEventAndItsReminder() throws Exception {
        app = Launch.start(CALENDARS, true);
        // Columns in table order: _id, calendar_id, title, dtstart, dtend, eventTimezone,
        // description, customAppPackage, customAppUri built from uid a1, hasAlarm 1, deleted 0.
        String event = "1|1|Walk|1798000000000|1798003600000|" + TimeZone.getDefault().getID()
            + "|来自 INFJ日程本|com.quameno.infjdiary|infj://event/a1|1|0\n";
        assertReply(SAVED, "saveEvent", EVENT, false);
        // The reminder row is _id 1, event_id 1, 10 minutes (no minutes option was given) and
        // method 1.
        assertEquals(event + "1|1|10|1\n", rows(Events.CONTENT_URI) + rows(Reminders.CONTENT_URI));
        // The same uid a1 with title Run, calendar 2 and 30 minutes still yields eventId 1 and a
        // single row in each table, so the event and its reminder are updated, not inserted again.
        assertReply(SAVED, "saveEvent", EVENT.replace("Walk", "Run").replace("Id':1", "Id':2,'minutes':30"), false);
        assertEquals(event.replace("1|Walk", "2|Run") + "1|1|30|1\n", rows(Events.CONTENT_URI) + rows(Reminders.CONTENT_URI));
    }

    @Test
    public void saveEventRefusesWithoutPermissionBadFieldsOrAReadOnlyCalendar() throws Exception {
        app = Launch.start(CALENDARS, false);
        // Without permission, saveEvent refuses even though the prompt would be answered yes, and
        // the next line shows that no prompt was raised.
        assertReply("请先允许日历权限", "saveEvent", EVENT, true);
        assertNull(shadowOf(app.get()).getLastRequestedPermission());
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        assertReply(INCOMPLETE, "saveEvent", EVENT.replace("Walk", " "), false);
        // Replacing "3600000" with "0000000" makes end 1798000000000, equal to start.
        assertReply(INCOMPLETE, "saveEvent", EVENT.replace("3600000", "0000000"), false);
        // 10081 is one past 7 × 24 × 60 = 10080 minutes, a week.
        assertReply(INCOMPLETE, "saveEvent", EVENT + ",'minutes':10081", false);
        assertReply(INCOMPLETE, "saveEvent", EVENT.replace("a1", "a".repeat(201)), false);
        // Calendar 3 has access level 200.
        assertReply("选择的日历不可写，请重新选择", "saveEvent", EVENT.replace("Id':1", "Id':3"), false);
        // None of the refused calls wrote an event.
        assertEquals("", rows(Events.CONTENT_URI));
    }
}
