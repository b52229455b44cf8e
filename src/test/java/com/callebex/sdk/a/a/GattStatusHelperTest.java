/*
 * Robolectric tests for GattStatusHelper. One checks that known status codes map to their names
 * and that other codes fall back to "Status: n". The other checks that refreshDevice reports the
 * result of BluetoothGatt's hidden refresh, and logs under the Gatt tag when refresh throws. A
 * shadow replaces refresh so each test can choose its outcome.
 */
package com.callebex.sdk.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

/**
 * Registers the shadow, so every BluetoothGatt in this class uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattStatusHelperTest.ShadowRefreshingGatt.class)
public class GattStatusHelperTest {

    /** The hidden refresh() answers as the test says, or throws. */
    @Implements(BluetoothGatt.class)
    public static class ShadowRefreshingGatt extends ShadowBluetoothGatt {
        /**
         * Static so the test can set it before the call. Null means throw; true or false is
         * returned as given.
         */
        static Boolean refreshResult;

        @Implementation
        protected boolean refresh() {
            if (refreshResult == null) {
                throw new IllegalStateException("no service");
            }
            return refreshResult;
        }
    }

    @Test
    public void describesNamedStatusesAndFallsBackToTheNumber() {
        assertEquals("GATT_CONN_TIMEOUT", GattStatusHelper.describeStatus(8));
        assertEquals("GATT_CONN_TERMINATE_PEER_USER", GattStatusHelper.describeStatus(19));
        assertEquals("GATT_CONN_TERMINATE_LOCAL_HOST", GattStatusHelper.describeStatus(22));
        assertEquals("GATT_CONN_FAIL_ESTABLISH", GattStatusHelper.describeStatus(62));
        assertEquals("GATT_INTERNAL_ERROR", GattStatusHelper.describeStatus(129));
        assertEquals("GATT_ERROR", GattStatusHelper.describeStatus(133));
        // 5 has no named entry, so the text is the "Status: " prefix plus the number.
        assertEquals("Status: 5", GattStatusHelper.describeStatus(5));
    }

    @Test
    public void refreshDeviceReportsTheHiddenRefreshAndLogsItsFailure() {
        // newInstance builds a gatt for a remote device without connecting.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));

        ShadowRefreshingGatt.refreshResult = true;
        assertTrue(GattStatusHelper.refreshDevice(gatt));
        // A successful refresh logs nothing under Gatt.
        assertTrue(ShadowLog.getLogsForTag("Gatt").isEmpty());

        ShadowRefreshingGatt.refreshResult = null;
        assertFalse(GattStatusHelper.refreshDevice(gatt));
        // The thrown exception is caught and turned into false plus a log line, not passed on to
        // the caller.
        assertTrue(ShadowLog.getLogsForTag("Gatt").get(0).msg.startsWith("An exception occurred while refreshing device: "));
    }
}
