/*
 * Lets callers turn bubbles on or off for a notification channel.
 */
package app.backup;

import android.app.NotificationChannel;

public final class NotificationChannelHelper {

	public static void setBubblesAllowed(NotificationChannel channel, boolean allowed) {
		channel.setAllowBubbles(allowed);
	}
}
