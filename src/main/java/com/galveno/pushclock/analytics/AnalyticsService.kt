/*
 * Wraps PostHog capture behind a person-profile gate kept in SharedPreferences. Events are
 * captured whenever PostHog is enabled, but person properties are buffered on disk until
 * openPersonProfile runs. Each track call drains the in-memory queued properties: with the gate
 * closed they are buffered and the set properties are folded into the event's own properties, and
 * with the gate open they go out as person properties. Sent values are recorded so
 * setUserPropertiesIfChanged can skip unchanged ones. Until init runs, shared returns a fresh
 * disabled instance on every access.
 */
package com.galveno.pushclock.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import com.posthog.PersonProfiles
import com.posthog.PostHog
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AnalyticsService private constructor(
    private val posthogEnabled: Boolean,
    private val sentPersonProps: SharedPreferences?,
    /** App-owned person-profile gate. */
    private val gatePrefs: SharedPreferences?,
) {
    /**
     * Start times from elapsedRealtime, keyed by event name; the next track of that event consumes
     * the entry.
     */
    private val timedEvents = ConcurrentHashMap<String, Long>()
    /**
     * Filled by queueUserProperties and drained by the next track. Synchronizing on this map also
     * guards pendingUserPropsSetOnce.
     */
    private val pendingUserProps = mutableMapOf<String, Any>()
    private val pendingUserPropsSetOnce = mutableMapOf<String, Any>()
    private val gateLock = Any()

    fun track(event: AnalyticsEvent, properties: Map<String, Any?> = emptyMap()) {
        val props = properties.withoutNulls().toMutableMap()
        // Removed before the enabled check, so a timing is consumed even when PostHog is off.
        val started = timedEvents.remove(event.eventName)

        if (!posthogEnabled) return

        if (started != null) {
            // Example: a start at 10,000 ms and a current time of 12,500 ms give 2.5 seconds.
            val seconds = (SystemClock.elapsedRealtime() - started) / 1000.0
            props["duration_seconds"] = seconds
        }

        // Both maps are snapshotted and cleared under one lock, so each queued property rides on
        // exactly one event. An empty map becomes null.
        val (userProps, userPropsOnce) = synchronized(pendingUserProps) {
            val props = pendingUserProps.toMap() to pendingUserPropsSetOnce.toMap()
            pendingUserProps.clear()
            pendingUserPropsSetOnce.clear()
            props.first.takeIf { it.isNotEmpty() } to props.second.takeIf { it.isNotEmpty() }
        }

        if (!isPersonProfileOpen()) {
            bufferPersonProperties(userProps, KEY_BUFFER_SET, firstValueWins = false)
            bufferPersonProperties(userPropsOnce, KEY_BUFFER_SET_ONCE, firstValueWins = true)
            // The right side of + wins on a key clash. For example, userProps {plan: free} with
            // props {plan: pro} sends plan = pro.
            val merged = userProps?.let { it + props } ?: props
            PostHog.capture(
                event = event.eventName,
                properties = merged,
                userProperties = null,
                userPropertiesSetOnce = null,
                groups = null,
                timestamp = null,
            )
            return
        }

        PostHog.capture(
            event = event.eventName,
            properties = props,
            userProperties = userProps,
            userPropertiesSetOnce = userPropsOnce,
            groups = null,
            timestamp = null,
        )
        // Only set properties are recorded; set-once values are never stored as sent.
        userProps?.let { rememberSent(it) }
    }

    fun timeEvent(event: AnalyticsEvent) {
        timedEvents[event.eventName] = SystemClock.elapsedRealtime()
    }

    fun queueUserProperties(properties: Map<String, Any?>) {
        val props = properties.withoutNulls()
        if (props.isEmpty() || !posthogEnabled) return
        synchronized(pendingUserProps) {
            pendingUserProps.putAll(props)
        }
        // Each property is also registered with PostHog under a prefixed key, so "goal" becomes
        // "onboarding_goal".
        props.forEach { (k, v) -> PostHog.register("onboarding_$k", v) }
    }

    fun queueUserPropertyOnce(properties: Map<String, Any?>) {
        val props = properties.withoutNulls()
        if (props.isEmpty() || !posthogEnabled) return
        synchronized(pendingUserProps) {
            pendingUserPropsSetOnce.putAll(props)
        }
    }

    fun setUserProperties(properties: Map<String, Any?>) {
        val props = properties.withoutNulls()
        if (props.isEmpty() || !posthogEnabled) return
        if (!isPersonProfileOpen()) {
            // Gate closed: keep the properties until the profile is opened.
            bufferPersonProperties(props, KEY_BUFFER_SET, firstValueWins = false)
            return
        }
        // A "$set" event sets person properties (the served SDK has no setPersonProperties).
        PostHog.capture(event = "\$set", userProperties = props)
        rememberSent(props)
    }

    fun setUserPropertiesIfChanged(properties: Map<String, Any?>) {
        val props = properties.withoutNulls()
        // Each value is compared with its stored string form. A key that was never sent reads null
        // and always counts as changed. If nothing changed, setUserProperties gets an empty map
        // and returns early.
        val changed = props.filter { (key, value) ->
            sentPersonProps?.getString(key, null) != value.toString()
        }
        setUserProperties(changed)
    }

    // MARK: - Person-profile gate

    private fun isPersonProfileOpen(): Boolean =
        gatePrefs?.getBoolean(KEY_GATE_OPEN, false) ?: false

    /**
     * Does nothing if the gate is already open. Both buffers are read and cleared under gateLock,
     * so bufferPersonProperties cannot add to a buffer between the read and the clear.
     */
    fun openPersonProfile() {
        if (!posthogEnabled) return
        val prefs = gatePrefs ?: return
        synchronized(gateLock) {
            if (prefs.getBoolean(KEY_GATE_OPEN, false)) return
            val buffered = readBuffer(KEY_BUFFER_SET)
            val bufferedOnce = readBuffer(KEY_BUFFER_SET_ONCE)
            // Open the gate and clear the buffers before replaying them.
            prefs.edit()
                .putBoolean(KEY_GATE_OPEN, true)
                .remove(KEY_BUFFER_SET)
                .remove(KEY_BUFFER_SET_ONCE)
                .apply()
            if (buffered.isEmpty() && bufferedOnce.isEmpty()) return
            PostHog.capture(
                event = "\$set",
                userProperties = buffered.takeIf { it.isNotEmpty() },
                userPropertiesSetOnce = bufferedOnce.takeIf { it.isNotEmpty() },
            )
            // Only the set buffer is recorded as sent, matching track.
            rememberSent(buffered)
        }
    }

    /**
     * Set-buffer values overwrite earlier ones, while set-once keeps the first stored value. For
     * example, buffered {a: 1} plus incoming {a: 2} gives 2 for set and 1 for set-once.
     */
    private fun bufferPersonProperties(
        properties: Map<String, Any>?,
        key: String,
        firstValueWins: Boolean,
    ) {
        if (properties.isNullOrEmpty()) return
        val prefs = gatePrefs ?: return
        synchronized(gateLock) {
            // The gate may have opened since the caller checked it; send directly in that case.
            if (prefs.getBoolean(KEY_GATE_OPEN, false)) {
                if (key == KEY_BUFFER_SET) {
                    PostHog.capture(event = "\$set", userProperties = properties)
                    rememberSent(properties)
                } else {
                    PostHog.capture(event = "\$set", userPropertiesSetOnce = properties)
                }
                return
            }
            val merged = readBuffer(key).toMutableMap()
            for ((k, v) in properties) {
                if (firstValueWins && merged.containsKey(k)) continue
                // Keep JSON-native types as-is, stringify anything else.
                merged[k] = when (v) {
                    is Number, is Boolean, is String -> v
                    else -> v.toString()
                }
            }
            // apply updates the in-memory preferences at once, so the next readBuffer sees this
            // merge even before the disk write finishes.
            prefs.edit().putString(key, JSONObject(merged as Map<String, Any?>).toString()).apply()
        }
    }

    /**
     * A missing or unparsable buffer yields an empty map instead of throwing. Values come back as
     * the types JSONObject parsed.
     */
    private fun readBuffer(key: String): Map<String, Any> {
        val raw = gatePrefs?.getString(key, null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                val iter = json.keys()
                while (iter.hasNext()) {
                    val k = iter.next()
                    put(k, json.get(k))
                }
            }
        }.getOrDefault(emptyMap())
    }

    fun flush() {
        if (posthogEnabled) PostHog.flush()
    }

    /**
     * A blank id is reported as null.
     */
    val distinctId: String?
        get() = if (posthogEnabled) PostHog.distinctId().ifBlank { null } else null

    /**
     * Values are stored with toString so setUserPropertiesIfChanged can compare them as strings;
     * for example, 3 is stored as "3".
     */
    private fun rememberSent(props: Map<String, Any>) {
        val prefs = sentPersonProps ?: return
        val editor = prefs.edit()
        for ((k, v) in props) {
            editor.putString(k, v.toString())
        }
        editor.apply()
    }

    private fun Map<String, Any?>.withoutNulls(): Map<String, Any> =
        buildMap { forEach { (k, v) -> if (v != null) put(k, v) } }

    companion object {
        private const val TAG = "AnalyticsService"
        private const val KEY_GATE_OPEN = "gate_open"
        private const val KEY_BUFFER_SET = "buffer_set"
        private const val KEY_BUFFER_SET_ONCE = "buffer_set_once"

        @Volatile
        private var instance: AnalyticsService? = null

        /**
         * Without init, each access builds a new disabled instance, so its timed events are not
         * kept between calls.
         */
        val shared: AnalyticsService
            get() = instance ?: AnalyticsService(
                posthogEnabled = false,
                sentPersonProps = null,
                gatePrefs = null,
            )

        /**
         * A blank key leaves PostHog unset and the instance disabled, but both preference files
         * are still opened and the gate is still migrated. Automatic capture features are off, and
         * person profiles are limited to identified users.
         */
        fun init(context: Context, posthogApiKey: String, posthogHost: String) {
            val hasKey = posthogApiKey.isNotBlank()
            if (hasKey) {
                PostHogAndroid.setup(context, PostHogAndroidConfig(posthogApiKey, posthogHost).apply {
                    captureApplicationLifecycleEvents = false
                    captureScreenViews = false
                    captureDeepLinks = false
                    sessionReplay = false
                    preloadFeatureFlags = false
                    personProfiles = PersonProfiles.IDENTIFIED_ONLY
                    debug = false
                })
            } else {
                Log.w(TAG, "No PostHog API key — PostHog disabled")
            }
            val prefs = context.getSharedPreferences("analytics_sent_person_props", Context.MODE_PRIVATE)
            val gate = context.getSharedPreferences("analytics_person_gate", Context.MODE_PRIVATE)
            // Open the gate if person props were already sent.
            if (!gate.getBoolean(KEY_GATE_OPEN, false) && prefs.all.isNotEmpty()) {
                gate.edit().putBoolean(KEY_GATE_OPEN, true).apply()
            }
            // The instance is published only after the gate check, so callers of shared never see
            // a gate state that is about to change.
            instance = AnalyticsService(hasKey, prefs, gate)
        }
    }
}
