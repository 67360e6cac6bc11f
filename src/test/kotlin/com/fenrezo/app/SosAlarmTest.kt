/*
 * Drives SosAlarmService through the SosAlarm entry points. start, mute and stop each send an
 * intent, which the tests hand to a Robolectric service controller as Android would. The tests
 * then inspect the private player, the alarm-stream volume, the vibrator, the foreground
 * notification and the broadcasts. SosAlertActivity is checked for its volume-key mute and its
 * show button. A test alarm started with ACTION_TEST must stop itself. The controller is kept in a
 * field so the after-hook destroys any service still running.
 */
package com.fenrezo.app

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.VibratorManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** Family SOS alarm: the siren service, mute and stop, the alert screen, the test alarm, settings. */
@RunWith(RobolectricTestRunner::class)
class SosAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
    private var service: ServiceController<SosAlarmService>? = null

    @Before fun siren() {
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. This
        // registers the siren with a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SosAlarm.siren(app)), ShadowMediaPlayer.MediaInfo(3000, 0))
        // Starts the alarm stream at 3, so the test can see ringing raise it to the maximum and
        // muting bring it back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
    }
    @After fun down() { service?.destroy() }

    /** SosAlarm.start asks for the service; it runs with the intent Android hands it. */
    private fun ring(): SosAlarmService {
        SosAlarm.start(app, "s1", "Sara needs help", "Tap to see where she is")
        val started = shadowOf(app).nextStartedService
        // create then startCommand with start id 1; later intents reuse this controller with
        // higher ids.
        service = Robolectric.buildService(SosAlarmService::class.java, started).create().startCommand(0, 1)
        return service!!.get()
    }
    /**
     * Reads the service's private player field by reflection; it is null once the siren has been
     * released.
     */
    private fun player(s: SosAlarmService) =
        SosAlarmService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(s) as MediaPlayer?

    @Test fun alarmRingsWithSirenAndVibrationThenMutesAndStops() {
        val s = ring()
        assertTrue(SosAlarm.ringing())
        val p = player(s)!!
        assertTrue(p.isPlaying)
        assertEquals(DataSource.toDataSource(app, SosAlarm.siren(app)), shadowOf(p).dataSource)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(vibrator.isVibrating)
        val n = shadowOf(s).lastForegroundNotification
        assertEquals(SosAlarm.CHANNEL, n.channelId)
        // Three actions in this order; the labels are the service's Arabic strings.
        assertEquals(listOf("اعرض موقعه", "كتم الصوت", "إيقاف الإنذار"), n.actions.map { it.title.toString() })

        SosAlarm.mute(app)
        // mute only sends an intent; delivering it as start 2 lets the running service act on it.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertFalse(SosAlarm.ringing())
        assertNull(player(s))
        assertFalse(vibrator.isVibrating)
        // Muting puts the alarm volume back to the 3 set in the before-hook.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == SosAlarm.ACTION_MUTED })

        SosAlarm.stop(app)
        assertEquals(SosAlarmService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Destroying the service clears its current SOS id. service is set to null so the
        // after-hook does not destroy it again.
        service!!.destroy(); service = null
        assertNull(SosAlarmService.currentId)
    }

    @Test fun alertScreenMutesWithAVolumeKeyAndOpensTheSos() {
        ring()
        val a = Robolectric.buildActivity(SosAlertActivity::class.java, Intent(app, SosAlertActivity::class.java)
            .putExtra("id", "s1").putExtra("title", "Sara needs help")).setup().get()
        // Depth-first list of every Button in the window.
        fun buttons(v: View): List<Button> = when (v) {
            is Button -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        // The first two buttons in view order are the show and mute buttons.
        val (show, mute) = buttons(a.window.decorView)
        assertTrue(mute.isEnabled)
        // The screen consumes volume down and sends the mute intent to the service.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertEquals(SosAlarmService.ACTION_MUTE, shadowOf(app).nextStartedService.action)
        assertEquals("الصوت مكتوم", mute.text.toString())
        // After muting, the mute button shows the muted label and is disabled.
        assertFalse(mute.isEnabled)
        show.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // Show opens MainActivity at open = "sos:" plus the id, and finishes the alert screen.
        assertEquals("sos:s1", open.getStringExtra("open"))
        assertTrue(a.isFinishing)
    }

    @Test fun testAlarmStopsByItselfAndSettingsStateIsReported() {
        service = Robolectric.buildService(SosAlarmService::class.java,
            Intent(app, SosAlarmService::class.java).setAction(SosAlarmService.ACTION_TEST)).create().startCommand(0, 1)
        assertTrue(SosAlarm.ringing())
        // Still running after 5 s but stopped by itself at 6 s, so the test alarm's run ends
        // within that last second.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)

        val st = SosAlarm.state(app)
        // Under the test setup, state reports both the channelOk and notifications flags as true.
        assertTrue(st.getBoolean("channelOk") && st.getBoolean("notifications"))
        // Each settings key opens its own system screen; bypassDnd goes to the alarm channel's
        // notification settings.
        SosAlarm.openSettings(app, "fullScreen")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        SosAlarm.openSettings(app, "bypassDnd")
        val ch = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, ch.action)
        assertEquals(SosAlarm.CHANNEL, ch.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }
}
