package com.quameno.infjdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CALENDARS = "[{'calendar_displayName':'A','calendar_access_level':700},{'calendar_displayName':'B',"
        + "'calendar_access_level':500},{'calendar_access_level':200},{'calendar_access_level':700,'visible':0}]";
    private static final String LIST = "{\"calendars\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"}]}";

    private ActivityController<MainActivity> app;

    @After
    public void close() {
        app.destroy();
    }

    /** Calls the plugin as the page does and checks the reply's data, or else its error message. */
    private void assertReply(String expected, String method, String options, boolean yes) throws Exception {
        String reply = Launch.post(app.get(), ("{'callbackId':'1','pluginId':'InfjCalendar','methodName':'" + method
            + "','options':{" + options + "}}").replace('\'', '"'), yes);
        assertTrue(reply, reply.contains(expected.startsWith("{") ? "\"data\":" + expected : "{\"message\":\"" + expected + "\""));
    }

    @Test
    public void startsTheBridgeWithThePageThePluginAndR() throws Exception {
        app = Launch.start("[]", true);
        assertEquals("http://localhost", shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(app.get().getBridge().getPlugin("InfjCalendar"));
        Resources resources = app.get().getResources();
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
        assertReply("未获得日历权限。你可以下载日历文件，再手动加入系统日历。", "listCalendars", "", false);
        assertEquals(Set.of(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            Set.of(shadowOf(app.get()).getLastRequestedPermission().requestedPermissions));
        assertReply(LIST, "listCalendars", "", true);
    }
}
