// Stand-in for androidx.core's NotificationCompat: the Builder members the app calls, over the framework one.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    class Builder(context: Context, channelId: String) {
        /**
         * The framework channel-id constructor needs API 26; the library Builder also works below
         * that.
         */
        private val b = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setOnlyAlertOnce(only: Boolean) = apply { b.setOnlyAlertOnce(only) }
        fun build(): Notification = b.build()
    }
}
