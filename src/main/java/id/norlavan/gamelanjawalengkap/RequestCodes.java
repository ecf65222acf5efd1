/*
 * Codes start at 1 and rise by one per call, atomically, so concurrent callers never share a code
 * until the int wraps.
 */
package id.norlavan.gamelanjawalengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call, so no two pending intents are taken
 * for one.
 */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	static int next() {
		return lastCode.incrementAndGet();
	}
}
