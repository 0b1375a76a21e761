/*
 * Reads and sets the alarm stream volume and reports volume and output-route changes while an
 * alarm is active. begin stores two callbacks, then registers a receiver limited to alarm-stream
 * volume broadcasts, registers an audio device callback on a main-thread handler, and starts a
 * repeating one-second poll. end undoes each registration and clears both callbacks. Because the
 * broadcast and the poll both report the volume, the same value can arrive several times, so
 * callers must handle repeats.
 */
package com.galveno.pushclock.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * 稼働中アラームの本体実装。
 *  - 音量変化: VOLUME_CHANGED_ACTION ブロードキャスト + 1秒間隔のポーリング
 *  - 経路変化: AudioDeviceCallback（Bluetooth/有線/USB の接続・切断）
 * コールバックはメインスレッドで呼ばれる。
 */
class LiveAlarmVolumeControl(
    private val context: Context,
) : SystemVolumeControlling {

    private companion object {
        @Suppress("DEPRECATION")
        const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

        @Suppress("DEPRECATION")
        const val EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"

        /**
         * Both the poll period and the delay before the first poll after begin.
         */
        const val POLL_INTERVAL_MS = 1_000L
    }

    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * The poll and the device callback run on this main-thread handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var receiver: BroadcastReceiver? = null
    private var deviceCallback: AudioDeviceCallback? = null
    /**
     * Cleared by end and invoked with ?., so any event that arrives after end is dropped.
     */
    private var onVolumeChange: ((Int) -> Unit)? = null
    private var onRouteChange: (() -> Unit)? = null

    /** 固定の1秒間隔で音量をポーリングする。 */
    private val pollRunnable = object : Runnable {
        override fun run() {
            // Reports on every tick, even when the volume has not changed.
            onVolumeChange?.invoke(getAlarmVolume())
            // Reposts itself, so the loop only stops when end removes it from the handler.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    /**
     * Output device types counted as external. TYPE_BLE_BROADCAST is added only on API 33 and
     * later.
     */
    private val externalDeviceTypes = buildSet {
        add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        add(AudioDeviceInfo.TYPE_HEARING_AID)
        add(AudioDeviceInfo.TYPE_USB_HEADSET)
        add(AudioDeviceInfo.TYPE_BLE_HEADSET)
        add(AudioDeviceInfo.TYPE_USB_DEVICE)
        if (Build.VERSION.SDK_INT >= 33) {
            add(AudioDeviceInfo.TYPE_BLE_BROADCAST)
        }
    }

    override fun getAlarmVolume(): Int = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)

    override fun getMaxAlarmVolume(): Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)

    /**
     * True if any connected output is in the set, even when the built-in speaker is also listed.
     * For example, speaker plus A2DP headphones gives true.
     */
    override fun isOnExternalRoute(): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type in externalDeviceTypes }

    override fun begin(onVolumeChange: (Int) -> Unit, onRouteChange: () -> Unit) {
        this.onVolumeChange = onVolumeChange
        this.onRouteChange = onRouteChange

        val volumeReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // A default of -1 means a broadcast with no stream type never matches.
                if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) ==
                    AudioManager.STREAM_ALARM
                ) {
                    this@LiveAlarmVolumeControl.onVolumeChange?.invoke(getAlarmVolume())
                }
            }
        }
        receiver = volumeReceiver
        ContextCompat.registerReceiver(
            context,
            volumeReceiver,
            IntentFilter(VOLUME_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        val callback = object : AudioDeviceCallback() {
            // Registering reports the devices already connected once; that first call is no route change.
            private var registered = false

            // The first call after registration lists devices that were already connected, so it
            // is skipped. Later additions count as route changes.
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                if (!registered) {
                    registered = true
                    return
                }
                this@LiveAlarmVolumeControl.onRouteChange?.invoke()
            }

            // Every removal counts as a route change, including the one right after registration.
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                this@LiveAlarmVolumeControl.onRouteChange?.invoke()
            }
        }
        deviceCallback = callback
        audioManager.registerAudioDeviceCallback(callback, handler)

        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS)
    }

    override fun end() {
        handler.removeCallbacks(pollRunnable)
        // runCatching ignores errors from unregistering, for example if the receiver is already
        // gone.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        deviceCallback?.let {
            runCatching { audioManager.unregisterAudioDeviceCallback(it) }
        }
        deviceCallback = null
        onVolumeChange = null
        onRouteChange = null
    }

    override fun setAlarmVolume(index: Int): Boolean {
        // For example, with min 1 and max 7, an index of 10 becomes 7 and an index of 0 becomes 1.
        val clamped = index.coerceIn(getMinAlarmVolume(), getMaxAlarmVolume())
        return runCatching {
            // Flags 0 shows no volume UI. Any exception makes the method return false.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, clamped, 0)
            true
        }.getOrDefault(false)
    }

    /**
     * Uses 0 as the minimum if the call throws.
     */
    private fun getMinAlarmVolume(): Int =
        runCatching { audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM) }.getOrDefault(0)
}
