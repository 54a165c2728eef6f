/*
 * Registers the calendar plugin before super.onCreate so that the bridge it starts can find it.
 */
package com.quameno.infjdiary;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(InfjCalendarPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
