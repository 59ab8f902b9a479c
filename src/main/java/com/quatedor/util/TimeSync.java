/*
 * Estimates the server clock's offset from the device clock, taking the server time as valid at
 * the request's midpoint.
 */
package com.quatedor.util;

/**
 * keeps the estimated offset of the server's clock from the device's, in ms.
 */
public class TimeSync {

	public static long mOffset = 0;

	public static void adjustError(long requestTime, long serverTime, long responseTime) {
		// Example: request at 1000, response at 1200 and server time 5000 give 5000 - 1100 = 3900.
		mOffset = serverTime - (requestTime + responseTime) / 2;
	}
}
