/*
 * Resolves a stored sound identifier into what the app needs to play and show it: a raw audio
 * resource, a label for display and a category. Three string-keyed maps share the same
 * identifiers. bundled gives the resource, displayNames gives the label and categories gives the
 * group. A key missing from the last two falls back to the identifier itself or to BASIC.
 * Identifiers in unavailableIosSounds are redirected to AlarmSound.DEFAULT in both displayNameFor
 * and rawResId. The all list is built from bundled's keys and byCategory filters it through
 * categoryOf, so a new sound needs a bundled entry plus optional entries in the other two maps
 * under exactly the same string.
 */
package com.galveno.pushclock.models

import com.galveno.pushclock.R

/**
 * Maps an [AlarmSound.rawValue] to its bundled resource in `res/raw`, its display name and its
 * category. Any sound without a bundled raw resource falls back to a default alarm tone.
 */
object AlarmSoundCatalog {
    /**
     * Keyed by the stored rawValue, and lookups are plain map gets, so a key must match exactly,
     * including case, spacing and punctuation. mapOf keeps declaration order, and that order
     * becomes the order of all and of every list that byCategory returns. A duplicate key would
     * silently keep only its last entry. Example: "Telelele" resolves to R.raw.funny even though
     * the identifier and the resource name differ.
     */
    private val bundled: Map<String, Int> = mapOf(
        "Wakey Wakey" to R.raw.wakeywakey,
        "WOOHOO" to R.raw.woohoo,
        "Get Up And Get To Work" to R.raw.getupandgettowork,
        "Stop Being Lazy" to R.raw.stopbeinglazy,
        "Snooze Button Won't Work" to R.raw.snoozebuttonwontwork,
        "Lalala" to R.raw.lalala,
        "Telelele" to R.raw.funny,
        "Yo Phone Linging" to R.raw.yophonelinging,
        "Time For Teletubbies" to R.raw.timeforteletubbies,
        "You Better Work" to R.raw.youbetterwork,
        "Get Ya Ass Up" to R.raw.getyaassup,
        "DJ" to R.raw.dj,
        "Southern" to R.raw.southern,
        "Cornelius" to R.raw.cornelius,
        "Victor" to R.raw.victor,
        "Ms. Harris" to R.raw.ms_harris,
        "Biohazard" to R.raw.biohazard,
        "Fire Alarm" to R.raw.firealarm,
        "EAS Alarm" to R.raw.eas,
        "Amber Alert" to R.raw.amberalert,
        "Alarm ringtone by uploader01" to R.raw.alarm_ringtone_by_perrocrudo,
        "Alarm ringtone by uploader02" to R.raw.alarm_ringtone_by_clark14735,
        "Alarm ringtone by uploader03" to R.raw.alarm_ringtone_by_sajjadabdulkareem,
        "Alarm Ringtone uploader04" to R.raw.alarm_ringtone_r0350n,
        "Bells Alarm Ringtone" to R.raw.bells_alarm_ringtone,
        "CR7 Alarme Ringtone" to R.raw.cr7_alarme_ringtone,
        "Crazy Alarm Sound" to R.raw.crazy_alarm_sound,
        "uploader05 Alarm Ringtone" to R.raw.k2v24282_alarm_ringtone,
        "Meow Meow Alarm" to R.raw.meow_meow_alarm,
        "Musical Alarm Ringtone" to R.raw.musical_alarm_ringtone,
        "Nirvana Ringtone" to R.raw.nirvana_ringtone,
        "Ringtone by uploader06" to R.raw.ringtone_by_dbdb7ssjwj,
        "Rooster Mix Alarm by uploader07" to R.raw.rooster_mix_alarm_by_samantha80,
        "Sad Alarm Ringtone by uploader08" to R.raw.sad_alarm_ringtone_by_susfortnite,
        "Wake Up Ringtone (2)" to R.raw.wake_up_ringtone_2,
        "Alarm Clock Old Ringtone" to R.raw.alarm_clock_old_ringtone,
        "Alarm ringtone uploader09" to R.raw.alarm_ringtone_atreuskratos84,
        "Alarm Sound by uploader10" to R.raw.alarm_sound_by_taskin22,
        "Alarm Sound Effect" to R.raw.alarm_sound_effect,
        "Chicken Ringtone" to R.raw.chicken_ringtone,
        "iPhone Alarm Ringtone" to R.raw.iphone_alarm_ringtone,
        "Alarm ringtone by uploader11" to R.raw.alarm_ringtone_by_ajr654,
        "Alarm Sound by uploader12" to R.raw.alarm_sound_by_flanigan93,
        "alarm" to R.raw.alarm,
        "Budilnik ringtone" to R.raw.budilnik_ringtone,
        "Car Alarm Ringtone" to R.raw.car_alarm_ringtone,
        "Wake Up Alarm ringtone" to R.raw.wake_up_alarm_ringtone,
        "Alarm Clock Ringtone" to R.raw.alarm_clock_ringtone,
        "Alarm ringtone by uploader13" to R.raw.alarm_ringtone_by_hfthhg,
        "Alarm ringtone by uploader14" to R.raw.alarm_ringtone_by_leighjohn2,
        "Extreme Alarm Clock Ringtone" to R.raw.extreme_alarm_clock_ringtone,
        "Fire Alarm Ringtone" to R.raw.fire_alarm_ringtone,
        "Fnaf Alarm Ringtone" to R.raw.fnaf_alarm_ringtone,
        "Levante ringtone" to R.raw.levante_ringtone,
        "Loud Alarm Ringtone" to R.raw.loud_alarm_ringtone,
        "Loud ringtone by uploader15" to R.raw.loud_ringtone_by_ocunad,
        "Loudest Alarm Ringtone" to R.raw.loudest_alarm_ringtone,
        "Navy Alarm Ringtone" to R.raw.navy_alarm_ringtone,
        "nuclear_alarm" to R.raw.nuclear_alarm,
        "uploader16 Ringtone" to R.raw.selamiipeks_ringtone,
        "Enhypen Alarm Ringtone" to R.raw.enhypen_alarm_ringtone,
        "Pala Alarm Ringtone" to R.raw.pala_alarm_ringtone,
        "Wake Up Ringtone (1)" to R.raw.wake_up_ringtone_1,
        "Motivational Alarm Ringtone" to R.raw.motivational_alarm_ringtone,
        "Birds in the Jungle Sound Effect" to R.raw.birds_in_the_jungle_sound_effect,
        "Breeze Through Trees Sound Effect" to R.raw.breeze_through_trees_sound_effect,
        "Calm Thunderstorm in Jungle" to R.raw.calm_thunderstorm_in_jungle,
        "Crickets Singing in Jungle" to R.raw.crickets_singing_in_jungle,
        "Heavy Rain Sound Effect" to R.raw.heavy_rain_sound_effect,
        "Light Rain Loop" to R.raw.light_rain_loop,
        "Morning Birds Sound Effect" to R.raw.morning_birds_sound_effect,
        "Night Forest Insects Sound" to R.raw.night_forest_insects_sound,
        "Rain and Thunder Sound Effect 2390" to R.raw.rain_and_thunder_sound_effect_2390,
        "Rain Long Loop Sound Effect" to R.raw.rain_long_loop_sound_effect,
        "Rooster ringtone" to R.raw.rooster_ringtone,
        "Thunder Strike Sound Effect" to R.raw.thunder_strike_sound_effect,
        "Volcano Eruption Lava Flow" to R.raw.volcano_eruption_lava_flow,
        "Wolves at Scary Forest Sound" to R.raw.wolves_at_scary_forest_sound,
        "Alarm Sound by uploader17" to R.raw.alarm_sound_by_toastyghosty1,
        "rain_alarm" to R.raw.rain_alarm,
        "Samsung ringtone by uploader18" to R.raw.samsung_ringtone_by_mephone1011,
        "Alarm ringtone uploader19" to R.raw.alarm_ringtone_tcrenshaw09,
        "Farting Alarm Ringtone" to R.raw.farting_alarm_ringtone,
        "Getup Ringtone by uploader20" to R.raw.getup_ringtone_by_kayjay777,
        "Good Morning Ringtone by uploader21" to R.raw.good_morning_ringtone_by_nolleboy22,
        "Gorillaz Alarm Ringtone" to R.raw.gorillaz_alarm_ringtone,
        "Hello ringtone by uploader22" to R.raw.hello_ringtone_by_theboi070,
        "Seventeen ringtone by uploader23" to R.raw.seventeen_ringtone_by_ilucii,
        "Wake Up Ringtone" to R.raw.wake_up_ringtone,
        "Good Morning Ringtone" to R.raw.good_morning_ringtone,
        "HereWeGoAgain" to R.raw.herewegoagain,
        "Miku Alarm Ringtone" to R.raw.miku_alarm_ringtone,
        "Perfect Alarm Ringtone" to R.raw.perfect_alarm_ringtone,
        "Wake Up ringtone by uploader24" to R.raw.wake_up_ringtone_by_kchaf,
    )

    /**
     * Overrides the label only. Keys absent here, such as the first group of bundled sounds like
     * "Lalala" or "DJ", are shown under their raw identifier unchanged. Renaming a label here
     * leaves the key untouched, so the resource and category lookups for that sound are
     * unaffected. Example: "Wake Up Ringtone (1)" displays as "You're Gonna Be Late".
     */
    private val displayNames: Map<String, String> = mapOf(
        "Alarm ringtone by uploader01" to "Cinematic 1",
        "Alarm ringtone by uploader02" to "Country",
        "Alarm ringtone by uploader03" to "Cinematic Alarm 2",
        "Alarm Ringtone uploader04" to "Epic Alarm",
        "Bells Alarm Ringtone" to "Bells Alarm",
        "CR7 Alarme Ringtone" to "CR7 Alarm",
        "Crazy Alarm Sound" to "Crazy Alarm",
        "uploader05 Alarm Ringtone" to "Dramatic Alarm",
        "Meow Meow Alarm" to "Meow Meow",
        "Musical Alarm Ringtone" to "Musical Alarm",
        "Nirvana Ringtone" to "Nirvana",
        "Ringtone by uploader06" to "Cinematic Ringtone",
        "Rooster Mix Alarm by uploader07" to "Rooster Mix",
        "Sad Alarm Ringtone by uploader08" to "Sad Alarm",
        "Wake Up Ringtone (2)" to "Wake Up Call",
        "Alarm Clock Old Ringtone" to "Old Alarm Clock",
        "Alarm ringtone uploader09" to "Retro Alarm",
        "Alarm Sound by uploader10" to "Classic Alarm",
        "Alarm Sound Effect" to "Alarm Beep",
        "Chicken Ringtone" to "Chicken",
        "iPhone Alarm Ringtone" to "Clock Alarm",
        "Alarm ringtone by uploader11" to "Annoying Alarm 1",
        "Alarm Sound by uploader12" to "Electronic Alarm",
        "alarm" to "Digital Alarm",
        "Budilnik ringtone" to "Budilnik",
        "Car Alarm Ringtone" to "Car Alarm",
        "Wake Up Alarm ringtone" to "Wake Up Alarm",
        "Alarm Clock Ringtone" to "Class Bell",
        "Alarm ringtone by uploader13" to "Ambulance",
        "Alarm ringtone by uploader14" to "Annoying Alarm 4",
        "Extreme Alarm Clock Ringtone" to "Extreme Alarm",
        "Fire Alarm Ringtone" to "Fire Alarm",
        "Fnaf Alarm Ringtone" to "FNAF Alarm",
        "Levante ringtone" to "Levante",
        "Loud Alarm Ringtone" to "Loud Alarm",
        "Loud ringtone by uploader15" to "Loud Ringtone",
        "Loudest Alarm Ringtone" to "Loudest Alarm",
        "Navy Alarm Ringtone" to "Navy Alarm",
        "nuclear_alarm" to "Nuclear Alarm",
        "uploader16 Ringtone" to "Military",
        "Enhypen Alarm Ringtone" to "Enhypen",
        "Pala Alarm Ringtone" to "Pala",
        "Wake Up Ringtone (1)" to "You're Gonna Be Late",
        "Motivational Alarm Ringtone" to "Motivational",
        "Birds in the Jungle Sound Effect" to "Jungle Birds",
        "Breeze Through Trees Sound Effect" to "Breeze Through Trees",
        "Calm Thunderstorm in Jungle" to "Calm Thunderstorm",
        "Crickets Singing in Jungle" to "Crickets",
        "Heavy Rain Sound Effect" to "Heavy Rain",
        "Light Rain Loop" to "Light Rain",
        "Morning Birds Sound Effect" to "Morning Birds",
        "Night Forest Insects Sound" to "Night Forest",
        "Rain and Thunder Sound Effect 2390" to "Rain & Thunder",
        "Rain Long Loop Sound Effect" to "Steady Rain",
        "Rooster ringtone" to "Rooster",
        "Thunder Strike Sound Effect" to "Thunder Strike",
        "Volcano Eruption Lava Flow" to "Volcano Eruption",
        "Wolves at Scary Forest Sound" to "Howling Wolves",
        "Alarm Sound by uploader17" to "Gentle Alarm",
        "rain_alarm" to "Rain Alarm",
        "Samsung ringtone by uploader18" to "Bedtime",
        "Alarm ringtone uploader19" to "Wild Ringtone",
        "Farting Alarm Ringtone" to "Farting Alarm",
        "Getup Ringtone by uploader20" to "Time To Get Up",
        "Good Morning Ringtone by uploader21" to "Good Morning",
        "Gorillaz Alarm Ringtone" to "Gorillaz",
        "Hello ringtone by uploader22" to "Hello",
        "Seventeen ringtone by uploader23" to "Seventeen",
        "Wake Up Ringtone" to "Wake Up Now",
        "Good Morning Ringtone" to "Rise and Shine",
        "HereWeGoAgain" to "Here We Go Again",
        "Miku Alarm Ringtone" to "Miku",
        "Perfect Alarm Ringtone" to "Perfect Alarm",
        "Wake Up ringtone by uploader24" to "Wake Up",
    )

    // iOS-bundled sounds that have no Android counterpart; they resolve to the default tone.
    internal val unavailableIosSounds: Set<String> = setOf(
        "Apex", "Beacon", "Bulletin Board", "By The Seaside", "Chimes", "Circuit", "Constellation",
        "Cosmic", "Crystals", "Duck", "Hillside", "Illuminate", "Night Owl", "Opening", "Peak",
        "Playtime", "Presto", "Radar", "Radiate", "Reflection", "Ripples", "Sencha", "Signal",
        "Silk", "Slow Rise", "Stargaze", "Summit", "Timba", "Twinkle", "Uplift", "Waves",
        "Motivational Alarm by uploader25",
    )

    /**
     * Feeds categoryOf, where any rawValue missing from this map, including unknown strings and
     * "random", falls to BASIC. The same category can appear in separate runs. LOUD, for example,
     * covers both "Biohazard" and "Alarm Clock Ringtone". The order of entries here has no effect
     * on the output, because byCategory follows the order of all.
     */
    private val categories: Map<String, SoundCategory> = mapOf(
        "Get Up And Get To Work" to SoundCategory.MOTIVATIONAL,
        "Stop Being Lazy" to SoundCategory.MOTIVATIONAL,
        "Snooze Button Won't Work" to SoundCategory.MOTIVATIONAL,
        "WOOHOO" to SoundCategory.MOTIVATIONAL,
        "Wakey Wakey" to SoundCategory.MOTIVATIONAL,
        "Southern" to SoundCategory.UNHINGED,
        "Cornelius" to SoundCategory.UNHINGED,
        "Victor" to SoundCategory.UNHINGED,
        "Ms. Harris" to SoundCategory.UNHINGED,
        "Get Ya Ass Up" to SoundCategory.UNHINGED,
        "DJ" to SoundCategory.UNHINGED,
        "Lalala" to SoundCategory.VIRAL,
        "Telelele" to SoundCategory.VIRAL,
        "Yo Phone Linging" to SoundCategory.VIRAL,
        "Time For Teletubbies" to SoundCategory.VIRAL,
        "You Better Work" to SoundCategory.VIRAL,
        "Biohazard" to SoundCategory.LOUD,
        "Fire Alarm" to SoundCategory.LOUD,
        "EAS Alarm" to SoundCategory.LOUD,
        "Amber Alert" to SoundCategory.LOUD,
        "Alarm ringtone by uploader01" to SoundCategory.CINEMATIC,
        "Alarm ringtone by uploader02" to SoundCategory.CINEMATIC,
        "Alarm ringtone by uploader03" to SoundCategory.CINEMATIC,
        "Alarm Ringtone uploader04" to SoundCategory.CINEMATIC,
        "Bells Alarm Ringtone" to SoundCategory.CINEMATIC,
        "CR7 Alarme Ringtone" to SoundCategory.CINEMATIC,
        "Crazy Alarm Sound" to SoundCategory.CINEMATIC,
        "uploader05 Alarm Ringtone" to SoundCategory.CINEMATIC,
        "Meow Meow Alarm" to SoundCategory.CINEMATIC,
        "Musical Alarm Ringtone" to SoundCategory.CINEMATIC,
        "Nirvana Ringtone" to SoundCategory.CINEMATIC,
        "Ringtone by uploader06" to SoundCategory.CINEMATIC,
        "Rooster Mix Alarm by uploader07" to SoundCategory.CINEMATIC,
        "Sad Alarm Ringtone by uploader08" to SoundCategory.CINEMATIC,
        "Wake Up Ringtone (2)" to SoundCategory.CINEMATIC,
        "Alarm Clock Old Ringtone" to SoundCategory.CLOCK,
        "Alarm ringtone uploader09" to SoundCategory.CLOCK,
        "Alarm Sound by uploader10" to SoundCategory.CLOCK,
        "Alarm Sound Effect" to SoundCategory.CLOCK,
        "Chicken Ringtone" to SoundCategory.CLOCK,
        "iPhone Alarm Ringtone" to SoundCategory.CLOCK,
        "Alarm ringtone by uploader11" to SoundCategory.CLOCK,
        "Alarm Sound by uploader12" to SoundCategory.ELECTRONIC,
        "alarm" to SoundCategory.ELECTRONIC,
        "Budilnik ringtone" to SoundCategory.ELECTRONIC,
        "Car Alarm Ringtone" to SoundCategory.ELECTRONIC,
        "Wake Up Alarm ringtone" to SoundCategory.ELECTRONIC,
        "Alarm Clock Ringtone" to SoundCategory.LOUD,
        "Alarm ringtone by uploader13" to SoundCategory.LOUD,
        "Alarm ringtone by uploader14" to SoundCategory.LOUD,
        "Extreme Alarm Clock Ringtone" to SoundCategory.LOUD,
        "Fire Alarm Ringtone" to SoundCategory.LOUD,
        "Fnaf Alarm Ringtone" to SoundCategory.LOUD,
        "Levante ringtone" to SoundCategory.LOUD,
        "Loud Alarm Ringtone" to SoundCategory.LOUD,
        "Loud ringtone by uploader15" to SoundCategory.LOUD,
        "Loudest Alarm Ringtone" to SoundCategory.LOUD,
        "Navy Alarm Ringtone" to SoundCategory.LOUD,
        "nuclear_alarm" to SoundCategory.LOUD,
        "uploader16 Ringtone" to SoundCategory.LOUD,
        "Enhypen Alarm Ringtone" to SoundCategory.MOTIVATIONAL,
        "Pala Alarm Ringtone" to SoundCategory.MOTIVATIONAL,
        "Wake Up Ringtone (1)" to SoundCategory.MOTIVATIONAL,
        "Motivational Alarm Ringtone" to SoundCategory.MOTIVATIONAL,
        "Birds in the Jungle Sound Effect" to SoundCategory.NATURE,
        "Breeze Through Trees Sound Effect" to SoundCategory.NATURE,
        "Calm Thunderstorm in Jungle" to SoundCategory.NATURE,
        "Crickets Singing in Jungle" to SoundCategory.NATURE,
        "Heavy Rain Sound Effect" to SoundCategory.NATURE,
        "Light Rain Loop" to SoundCategory.NATURE,
        "Morning Birds Sound Effect" to SoundCategory.NATURE,
        "Night Forest Insects Sound" to SoundCategory.NATURE,
        "Rain and Thunder Sound Effect 2390" to SoundCategory.NATURE,
        "Rain Long Loop Sound Effect" to SoundCategory.NATURE,
        "Rooster ringtone" to SoundCategory.NATURE,
        "Thunder Strike Sound Effect" to SoundCategory.NATURE,
        "Volcano Eruption Lava Flow" to SoundCategory.NATURE,
        "Wolves at Scary Forest Sound" to SoundCategory.NATURE,
        "Alarm Sound by uploader17" to SoundCategory.PEACEFUL,
        "rain_alarm" to SoundCategory.PEACEFUL,
        "Samsung ringtone by uploader18" to SoundCategory.PEACEFUL,
        "Alarm ringtone uploader19" to SoundCategory.UNHINGED,
        "Farting Alarm Ringtone" to SoundCategory.UNHINGED,
        "Getup Ringtone by uploader20" to SoundCategory.UNHINGED,
        "Good Morning Ringtone by uploader21" to SoundCategory.UNHINGED,
        "Gorillaz Alarm Ringtone" to SoundCategory.UNHINGED,
        "Hello ringtone by uploader22" to SoundCategory.UNHINGED,
        "Seventeen ringtone by uploader23" to SoundCategory.UNHINGED,
        "Wake Up Ringtone" to SoundCategory.UNHINGED,
        "Good Morning Ringtone" to SoundCategory.VIRAL,
        "HereWeGoAgain" to SoundCategory.VIRAL,
        "Miku Alarm Ringtone" to SoundCategory.VIRAL,
        "Perfect Alarm Ringtone" to SoundCategory.VIRAL,
        "Wake Up ringtone by uploader24" to SoundCategory.VIRAL,
    )

    /** Every selectable sound, one per bundled raw resource. */
    val all: List<AlarmSound> = bundled.keys.map { AlarmSound(it) }

    /**
     * A fixed list of four identifiers, each a key of bundled, so rawResId returns their own
     * resources rather than the fallback, and they keep the order written here. A name that is not
     * in bundled would still produce an AlarmSound here. It would then play the fire alarm
     * fallback and show its raw identifier.
     */
    val mostPopular: List<AlarmSound> = listOf(
        "Yo Phone Linging",
        "Get Up And Get To Work",
        "Telelele",
        "Fire Alarm",
    ).map { AlarmSound(it) }

    /** Display name for a stored [AlarmSound.rawValue], resolving iOS fallbacks and renames. */
    fun displayNameFor(rawValue: String): String {
        // This check runs before the rename lookup, so an iOS-only name shows the label of the
        // sound that rawResId substitutes for it, not a label of its own.
        if (rawValue in unavailableIosSounds) {
            // If AlarmSound.DEFAULT has no entry in displayNames, the iOS name itself is returned,
            // not DEFAULT's identifier. For example, "Chimes" would then still display as
            // "Chimes".
            return displayNames[AlarmSound.DEFAULT.rawValue] ?: rawValue
        }
        // Example: "Nirvana Ringtone" gives "Nirvana", while "Lalala", which has no entry, comes
        // back as "Lalala". Unlike rawResId, this method gives "random" no special handling, so
        // "random" is returned as is.
        return displayNames[rawValue] ?: rawValue
    }

    /**
     * Exposes the bundled identifiers without their resource ids, so callers can test membership.
     * It holds the same strings as the rawValues in all.
     */
    internal val bundledIds: Set<String> get() = bundled.keys

    /**
     * Raw resource for a sound; "random" and iOS-only sounds use [AlarmSound.DEFAULT], and anything
     * without a bundled resource falls back to the fire alarm.
     */
    fun rawResId(sound: AlarmSound): Int {
        // Both special cases compare the stored string before any lookup in bundled. They would
        // therefore still take precedence if "random" or an iOS name were ever added as a bundled
        // key.
        val value = sound.rawValue
        // "random" always gets one fixed resource here. This method does not pick an actual sound
        // at random.
        if (value == "random") {
            // Resolves through DEFAULT's own bundled entry. The fire alarm resource is used only
            // if DEFAULT's identifier is not a key of bundled.
            return bundled[AlarmSound.DEFAULT.rawValue] ?: R.raw.firealarm
        }
        // iOS-only names get the same resolution as "random". For example, "Chimes" returns
        // whatever resource DEFAULT's identifier maps to in bundled.
        if (value in unavailableIosSounds) {
            return bundled[AlarmSound.DEFAULT.rawValue] ?: R.raw.firealarm
        }
        // Any other string without a bundled entry, such as a mistyped or removed identifier,
        // yields R.raw.firealarm. That is the same resource the "Fire Alarm" entry maps to. A
        // missing key therefore always produces a playable resource id instead of an error.
        return bundled[sound.rawValue] ?: R.raw.firealarm
    }

    /**
     * Determines the group a sound is listed under. byCategory relies on it to filter all.
     */
    fun categoryOf(sound: AlarmSound): SoundCategory {
        // Custom sounds are classified before the map lookup. A custom sound whose rawValue
        // happens to match a key in categories therefore still lands in MY_SOUNDS.
        if (sound.isCustom) return SoundCategory.MY_SOUNDS
        // Example: "Lalala" gives VIRAL and "Rooster ringtone" gives NATURE, while a string absent
        // from categories, such as "random", gives BASIC.
        return categories[sound.rawValue] ?: SoundCategory.BASIC
    }

    /**
     * Runs categoryOf over every item of all on each call, so the result keeps bundled's
     * declaration order and is rebuilt on every call. Sounds outside all never appear, even when
     * MY_SOUNDS is requested. Example: NATURE yields fourteen entries, starting with "Birds in the
     * Jungle Sound Effect" and ending with "Wolves at Scary Forest Sound".
     */
    fun byCategory(category: SoundCategory): List<AlarmSound> =
        all.filter { categoryOf(it) == category }
}
