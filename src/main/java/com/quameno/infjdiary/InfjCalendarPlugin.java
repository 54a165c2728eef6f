/*
 * Gives the web layer two calls into the Android calendar provider: one lists the calendars the
 * app may write to, the other creates or updates a single event with one alert reminder.
 * listCalendars asks for the "calendar" permission alias when it is missing and carries on in
 * permissionResult, while saveEvent rejects at once instead of asking. saveEvent tags each event
 * with OWNER and a URI built from the caller's uid, so a later call with the same uid finds that
 * row and updates it rather than adding a duplicate. Every write goes to the provider in one
 * applyBatch call.
 */
package com.quameno.infjdiary;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.TimeZone;

@CapacitorPlugin(
    name = "InfjCalendar",
    permissions = @Permission(
        alias = "calendar",
        strings = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        }
    )
)
public class InfjCalendarPlugin extends Plugin {
    // Stored as CUSTOM_APP_PACKAGE on every event written here and used with the uid URI to find
    // it again; if this value changes, earlier events are no longer found and saveEvent inserts
    // duplicates.
    private static final String OWNER = "com.quameno.infjdiary";

    @PluginMethod
    public void listCalendars(PluginCall call) {
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            // The pending call is resumed in permissionResult, which the bridge looks up by this
            // name string, so renaming that method breaks the flow.
            requestPermissionForAlias("calendar", call, "permissionResult");
            return;
        }
        readCalendars(call);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        // The state is read again because the user may have denied the dialog.
        if (getPermissionState("calendar") == PermissionState.GRANTED) {
            readCalendars(call);
        } else {
            call.reject("未获得日历权限。你可以下载日历文件，再手动加入系统日历。");
        }
    }

    private void readCalendars(PluginCall call) {
        // Lists only visible calendars with at least contributor access, the same level saveEvent
        // checks, so any id listed here passes that check.
        try (Cursor cursor = getContext().getContentResolver().query(
            CalendarContract.Calendars.CONTENT_URI,
            new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ? AND " + CalendarContract.Calendars.VISIBLE + " = 1",
            new String[] { String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
            null
        )) {
            JSArray calendars = new JSArray();
            // A null cursor gives an empty list instead of a rejection.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    JSObject item = new JSObject();
                    // Column order follows the projection: 0 is _ID, 1 is the display name.
                    item.put("id", cursor.getLong(0));
                    item.put("name", cursor.getString(1));
                    calendars.put(item);
                }
            }
            JSObject result = new JSObject();
            result.put("calendars", calendars);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("读取手机日历失败，请检查日历账号和权限。", exception);
        }
    }

    @PluginMethod
    public void saveEvent(PluginCall call) {
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            call.reject("请先允许日历权限");
            return;
        }

        String uid = call.getString("uid");
        String title = call.getString("title");
        Long start = call.getLong("start");
        Long end = call.getLong("end");
        // A small id, as listCalendars gives it, reaches the call as an Integer, which getLong does not read.
        Long calendarId = call.getInt("calendarId") != null ? Long.valueOf(call.getInt("calendarId")) : call.getLong("calendarId");
        // Defaults to 10 minutes when absent; the check below allows 0 to 10080, which is 7 × 24 ×
        // 60 minutes.
        Integer reminderMinutesBefore = call.getInt("minutes", 10);
        // Rejects, for example, a uid of 201 characters, a title of only spaces, or start equal to
        // end, since end must be strictly later.
        if (uid == null || uid.length() > 200 || title == null || title.trim().isEmpty() || start == null ||
            end == null || end <= start || calendarId == null || reminderMinutesBefore < 0 || reminderMinutesBefore > 10080) {
            call.reject("日程参数不完整");
            return;
        }
        try {
            boolean calendarWritable;
            // The id is checked again because the caller may pass any id: it must exist with
            // contributor access or higher, while visibility is not required here.
            try (Cursor calendarCapability = getContext().getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[] { CalendarContract.Calendars._ID },
                CalendarContract.Calendars._ID + "=? AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[] { String.valueOf(calendarId), String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
                null
            )) {
                calendarWritable = calendarCapability != null && calendarCapability.moveToFirst();
            }
            if (!calendarWritable) {
                call.reject("选择的日历不可写，请重新选择");
                return;
            }

            String customUri = "infj://event/" + uid;
            Long existingEventId = null;
            // Rows marked deleted are skipped, so the same uid then leads to a fresh insert; only
            // the first match is used.
            try (Cursor cursor = getContext().getContentResolver().query(
                CalendarContract.Events.CONTENT_URI,
                new String[] { CalendarContract.Events._ID },
                CalendarContract.Events.CUSTOM_APP_PACKAGE + "=? AND " + CalendarContract.Events.CUSTOM_APP_URI + "=? AND " + CalendarContract.Events.DELETED + "=0",
                new String[] { OWNER, customUri },
                null
            )) {
                if (cursor != null && cursor.moveToFirst()) {
                    existingEventId = cursor.getLong(0);
                }
            }

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DTSTART, start);
            values.put(CalendarContract.Events.DTEND, end);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.DESCRIPTION, "来自 INFJ日程本");
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, OWNER);
            values.put(CalendarContract.Events.CUSTOM_APP_URI, customUri);
            // A reminder row is always written below, so the event is flagged as having an alarm.
            values.put(CalendarContract.Events.HAS_ALARM, 1);

            // Order matters. A new event gives [event insert, reminder insert], and index 0 is
            // what the back reference and results[0] rely on. An existing event gives [event
            // update, delete its reminders, reminder insert], so the event is left with exactly
            // one reminder.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentProviderOperation.Builder eventOperation;
            if (existingEventId == null) {
                eventOperation = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI).withValues(values);
            } else {
                operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingEventId))
                    .withValues(values)
                    .build());
                // Replace the existing reminders of the updated event
                eventOperation = ContentProviderOperation.newDelete(CalendarContract.Reminders.CONTENT_URI)
                    .withSelection(CalendarContract.Reminders.EVENT_ID + "=?", new String[] { String.valueOf(existingEventId) });
            }
            operations.add(eventOperation.build());

            ContentProviderOperation.Builder reminderOperation = ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI)
                .withValue(CalendarContract.Reminders.MINUTES, reminderMinutesBefore)
                .withValue(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            if (existingEventId == null) {
                // Takes the event id from the result of operation 0, which is the event insert
                // only in this branch.
                reminderOperation.withValueBackReference(CalendarContract.Reminders.EVENT_ID, 0);
            } else {
                reminderOperation.withValue(CalendarContract.Reminders.EVENT_ID, existingEventId);
            }
            operations.add(reminderOperation.build());
            ContentProviderResult[] results = getContext().getContentResolver().applyBatch(CalendarContract.AUTHORITY, operations);
            // For a new event, the id is parsed from the URI the insert returned. It is sent back
            // to the web layer as a string.
            long eventId = existingEventId != null ? existingEventId : ContentUris.parseId(results[0].uri);

            JSObject result = new JSObject();
            result.put("eventId", String.valueOf(eventId));
            call.resolve(result);
        } catch (Exception exception) {
            // A failure in either lookup query or in the batch ends here with a single generic
            // rejection.
            call.reject("写入手机日历失败，请检查日历设置或使用日历文件导入。", exception);
        }
    }
}
