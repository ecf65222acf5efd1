/*
 * Clients read serviceRef.get(), which returns null once the service has been collected, so every
 * use must check for null.
 */
package id.norlavan.gamelanjawalengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to clients in its own process. The reference is weak so a bound
 * client never keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
