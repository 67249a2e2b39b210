/*
 * Checks that a Firebase push message whose "payload" holds an issue as JSON becomes a
 * notification that names the issue and opens WhiteLabelActivity on an internal issue URI.
 * Robolectric builds and creates the service, and the test hands it a RemoteMessage directly. The
 * result is read back through the shadow NotificationManager and the shadow PendingIntent.
 */
package com.alvavex.svenbenny.whitelabelapplication.fcm

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhiteLabelMessagingServiceTest {

    @Test
    fun aPushMessageMakesANotificationThatOpensItsIssue() {
        val service = Robolectric.buildService(WhiteLabelMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("payload" to """{"issue":{"id":1002,"title":"Summer Issue: 1+1=2"}}""")))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails the test if the message posted no notification or more than one.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("A new issue is out: Summer Issue: 1+1=2", shadowOf(notification).contentText)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Uri.parse("internal://issue/1002"), intent.data)
        assertEquals(WhiteLabelActivity::class.java.name, intent.component!!.className)
    }
}
