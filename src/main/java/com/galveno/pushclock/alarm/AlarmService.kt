package com.galveno.pushclock.alarm

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog

import java.io.File

/**
 * Foreground service that rings one alarm episode: looping sound, optional vibration and a timed
 * wake lock. It is driven by the START, DISMISS, PAUSE_ALERTING and RESUME_ALERTING actions.
 */
class AlarmService : Service() {

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var paused = false
    private var hapticsEnabled = true

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.galveno.pushclock.alarm.START" -> {
                // The label falls back to "Alarm" when the extra is missing. It is passed through
                // tr() for the notification.
                val label = intent.getStringExtra("extra_alarm_label") ?: "Alarm"
                val soundRaw = intent.getStringExtra("extra_sound_raw")
                val alarmId = intent.getStringExtra("extra_alarm_id")
                val haptics = intent.getBooleanExtra("extra_haptics", true)
                val isReRing = intent.getBooleanExtra("extra_is_rering", false)
                startAlerting(label, soundRaw, alarmId, haptics, isReRing)
                // If the process is killed while ringing, the START intent is delivered again so
                // alerting restarts.
                return START_REDELIVER_INTENT
            }
            "com.galveno.pushclock.alarm.DISMISS" -> {
                stopAlerting()
                return START_NOT_STICKY
            }
            "com.galveno.pushclock.alarm.PAUSE_ALERTING" -> {
                pauseAlerting()
                return START_NOT_STICKY
            }
            "com.galveno.pushclock.alarm.RESUME_ALERTING" -> {
                resumeAlerting()
                return START_NOT_STICKY
            }
        }
        // A null intent or an unknown action ends the service instead of leaving it idle.
        stopSelf()
        return START_NOT_STICKY
    }

    private fun startAlerting(label: String, soundRaw: String?, alarmId: String?, haptics: Boolean, isReRing: Boolean) {
        Log.i(TAG, "startAlerting: $label sound=$soundRaw id=$alarmId haptics=$haptics rering=$isReRing")

        // 1. FIRST promote to a foreground service with its own alarm notification,
        //    which carries the intent for the mission screen.
        val activityIntent = Intent(this, AlarmActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_alarm_label", label)
            putExtra("extra_alarm_id", alarmId)
            putExtra("extra_is_rering", isReRing)
        }
        // This runs before the early return below, so every START, repeats included, keeps the
        // service foreground. The fixed id 1001 makes a repeat replace the same notification.
        startForeground(
            1001,
            AlarmNotifications.buildAlarmNotification(this, tr(this, label), activityIntent),
        )

        // 2. Only start sound/vibration if not already alerting
        if (mediaPlayer != null) {
            // A repeat START while a player exists resumes it if paused and re-shows the UI. It
            // never creates a second player, wake lock or vibration.
            if (paused) resumeAlerting()
            runCatching { startActivity(activityIntent) }
                .onFailure { Log.w(TAG, "startActivity(AlarmActivity) blocked — mission UI won't show", it) }
            return
        }

        // Fresh episode. The haptics choice is remembered so resumeAlerting() can restart
        // vibration.
        paused = false
        hapticsEnabled = haptics

        // 3. Keep the CPU awake while alerting (timed, released in stopAlerting).
        acquireWakeLock()

        // 4. Play the alarm sound
        startSound(soundRaw)

        // 5. Vibration
        if (haptics) startVibration()

        // Engage the alarm-volume lock for this episode, only once the loop is
        // actually playing — a failed sound start (null player) never arms it.
        if (mediaPlayer != null) {
            // The lambda reads the live fields on each call, so it turns false once paused or once
            // the player is cleared.
            volumeLock.isLoopPlaying = { mediaPlayer != null && !paused }
            volumeLock.engage()
        }

        // 6. THEN launch the full mission screen. If the launch is blocked, the
        //    service-owned notification remains the entry point; this call is never
        //    allowed to crash the service.
        runCatching { startActivity(activityIntent) }
            .onFailure { Log.w(TAG, "startActivity(AlarmActivity) blocked — mission UI won't show", it) }
    }

    /**
     * Acquire a timed `PARTIAL_WAKE_LOCK` with a hard timeout so it can never be held
     * indefinitely if something goes wrong.
     */
    private fun acquireWakeLock() {
        val pm = getSystemService(PowerManager::class.java)
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pushclock:alarm")
        // Not reference-counted, so the single release in stopAlerting frees it however often it
        // was acquired.
        lock.setReferenceCounted(false)
        // 5 * 60_000 = 300,000 ms. After that the CPU may sleep even if the alarm is still
        // ringing.
        lock.acquire(WAKE_LOCK_TIMEOUT_MS)
        wakeLock = lock
    }

    private fun startSound(soundRaw: String?) {
        try {
            // Any exception while building the sound or player is caught below and leaves
            // mediaPlayer null. In that case the volume lock is not engaged.
            val sound = soundRaw?.let { AlarmSound(it) }

            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val customId = sound?.customId
            // Custom sounds are read from filesDir/sounds/<customId>.m4a. A missing file falls
            // through to the built-in branch.
            val customFile = customId?.let { File(File(filesDir, "sounds"), "$it.m4a") }

            if (customFile != null && customFile.exists()) {
                // Custom sound: user-recorded audio file
                val mp = MediaPlayer()
                try {
                    mp.setAudioAttributes(audioAttrs)
                    mp.setDataSource(customFile.absolutePath)
                    mp.isLooping = true
                    mp.prepare()
                    mp.start()
                } catch (e: Exception) {
                    mp.release()
                    throw e
                }
                mediaPlayer = mp
            } else {
                // Built-in sound (or fallback)
                val resId = if (sound != null) AlarmSoundCatalog.rawResId(sound) else R.raw.firealarm
                // If no descriptor comes back, there is no player, so the episode continues with
                // vibration and notification only.
                val afd = resources.openRawResourceFd(resId) ?: return
                val mp = MediaPlayer()
                mp.setAudioAttributes(audioAttrs)
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // setDataSource has already taken what it needs from the descriptor, so it is
                // closed before prepare.
                afd.close()
                mp.isLooping = true
                mp.prepare()
                mp.start()
                mediaPlayer = mp
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start alarm sound", e)
        }
    }

    private fun startVibration() {
        vibrator = getSystemService(VibratorManager::class.java).defaultVibrator
        // 0 ms delay, 600 ms on, 800 ms off. Repeat index 0 loops the whole pattern until
        // cancel().
        val pattern = longArrayOf(0, 600, 800)
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
    }

    private fun pauseAlerting() {
        // No-op without a player or when already paused, so the lock is not disengaged twice.
        if (mediaPlayer == null || paused) return
        Log.i(TAG, "pauseAlerting")
        runCatching { mediaPlayer?.pause() }
        runCatching { vibrator?.cancel() }
        paused = true
        // Pausing drops the lock so the user can freely use their device with
        // the alarm quiescent; resumeAlerting() re-engages it.
        volumeLock.disengage()
    }

    private fun resumeAlerting() {
        if (!paused) return
        Log.i(TAG, "resumeAlerting")
        runCatching { mediaPlayer?.start() }
        // cancel() dropped the waveform, so vibration restarts from the beginning of the pattern.
        if (hapticsEnabled) startVibration()
        paused = false
        volumeLock.engage()
    }

    private fun stopAlerting() {
        Log.i(TAG, "stopAlerting")
        // End the whole episode: drop the lock and forget the pre-episode volume
        // so the next alarm re-anchors to that instant's level.
        volumeLock.endEpisode()
        runCatching {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }
        mediaPlayer = null
        runCatching { vibrator?.cancel() }
        vibrator = null
        // Releases only if still held, because the 5-minute timeout may already have released it.
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        wakeLock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Looked up from the application container on each access, not cached in the service.
     */
    private val volumeLock: AlarmVolumeLock
        get() = (application as PushClockApplication).container.alarmVolumeLock

    override fun onDestroy() {
        super.onDestroy()
        // Tears down the player, vibration, wake lock and volume lock even when no DISMISS
        // arrived.
        stopAlerting()
    }

    private companion object {
        const val TAG = "AlarmService"

        // Upper bound on how long the service holds the wake lock.
        const val WAKE_LOCK_TIMEOUT_MS = 5 * 60_000L
    }
}
