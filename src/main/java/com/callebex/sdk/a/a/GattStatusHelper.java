/*
 * Turns numeric GATT status codes into readable labels for logging, and clears a connection's
 * cached services through reflection. Any failure in the refresh is logged and reported as false
 * rather than thrown.
 */
package com.callebex.sdk.a.a;

import android.bluetooth.BluetoothGatt;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.reflect.Method;

abstract class GattStatusHelper {
	private static String gatt_error = "GATT_ERROR";
	private static String gatt_conn_fail_establish = "GATT_CONN_FAIL_ESTABLISH";
	private static String gatt_conn_terminate_peer = "GATT_CONN_TERMINATE_PEER_USER";
	private static String gatt_conn_terminate_host = "GATT_CONN_TERMINATE_LOCAL_HOST";
	private static String gatt_conn_timeout = "GATT_CONN_TIMEOUT";
	private static String gatt_failure_internal = "GATT_INTERNAL_ERROR";

	/**
	 * Six codes map to fixed labels and any other falls back to a numeric string, so 133 yields
	 * GATT_ERROR while 5 yields Status: 5.
	 */
	static String describeStatus(int statusCode) {
		String result;
		switch (statusCode) {
			case 19:
				result = gatt_conn_terminate_peer;
				break;
			case 133:
				result = gatt_error;
				break;
			case 8:
				result = gatt_conn_timeout;
				break;
			case 129:
				result = gatt_failure_internal;
				break;
			case 22:
				result = gatt_conn_terminate_host;
				break;
			case 62:
				result = gatt_conn_fail_establish;
				break;
			default:
				result = "Status: " + statusCode;
		}
		return result;
	}

	// Calls the hidden BluetoothGatt.refresh() to clear the device's service cache
	static boolean refreshDevice(BluetoothGatt gatt) {
		boolean success = false;
		// Any exception from the lookup, the invocation, or unboxing a null result is caught and
		// logged under the Gatt tag, so callers only ever see false.
		try {
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				success = (Boolean) refreshMethod.invoke(gatt);
			}
		} catch (Exception e) {
			SentryLogcatAdapter.e("Gatt", "An exception occurred while refreshing device: " + e.toString());
		}
		return success;
	}
}
