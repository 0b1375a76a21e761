/*
 * Describes a single wake-up mission as an immutable value, and derives its display text, icon and
 * option flags from it. The constructor fields hold the data for each instance. Most of the
 * computed properties switch on the id string and fall back to a generic value for any id they
 * don't list. statText is the one place that turns a rep goal into display text, and
 * onboardingDescription reuses it, so those two outputs depend on requiresRepGoal and
 * defaultRepGoal, not on id alone.
 */
package com.galveno.pushclock.models

import androidx.compose.ui.graphics.vector.ImageVector
import com.galveno.pushclock.R

/**
 * As a data class, its equality, hashCode and copy cover every constructor field, including icon
 * and category. None of the computed properties below take part, because each of them is derived
 * from id or from other fields.
 */
data class DismissMethod(
    val id: String,
    val label: String,
    val description: String,
    val icon: ImageVector,
    val category: DismissMethodCategory,
    val difficulty: DismissMethodDifficulty,
    val stat: String,
    val bestTime: String,
    val requiresRepGoal: Boolean = false,
    val available: Boolean = true,
    val defaultRepGoal: Int = 0,
    val accessibilityVisionCompatible: Boolean = false
) {
    /**
     * Gives the imperative headline for the mission. Every id that has dedicated artwork in
     * customIcon is also listed here, plus typecode, and any unknown id gets the generic fallback.
     */
    val gateActionTitle: String
        get() = when (id) {
            "squats" -> "Do squats"
            "pushups" -> "Do push-ups"
            "situps" -> "Do sit-ups"
            "jumpingjacks" -> "Do jumping jacks"
            "steps" -> "Take some steps"
            "shake" -> "Shake your phone"
            "plank" -> "Hold a plank"
            "dance" -> "Dance"
            "flags" -> "Guess the flags"
            "squathold" -> "Hold a squat"
            "highknees" -> "Do high knees"
            "math" -> "Solve some math"
            "67" -> "Do the 67"
            "languagequiz" -> "Take a language quiz"
            "tonguetwister" -> "Say a tongue twister"
            "typecode" -> "Type the code"
            "touchgrass" -> "Touch some grass"
            "skyphoto" -> "Photograph the sky"
            "customphoto" -> "Take a photo"
            "pethunt" -> "Find your pet"
            "randomobject" -> "Find an object"
            "meme" -> "Recreate a meme"
            "bibleverse" -> "Read a Bible verse aloud"
            "madebed" -> "Make your bed"
            "drawing" -> "Draw a picture"
            "memory" -> "Play a memory game"
            "random" -> "Complete a random mission"
            else -> "Complete your mission"
        }

    /**
     * Gives the drawable resource id for the mission artwork, or null. typecode and every unlisted
     * id return null, so the icon field is the only image available in that case.
     */
    val customIcon: Int?
        get() = when (id) {
            "67" -> R.drawable.mission_icon_67
            "bibleverse" -> R.drawable.mission_icon_bibleverse
            "customphoto" -> R.drawable.mission_icon_customphoto
            "dance" -> R.drawable.mission_icon_dance
            "drawing" -> R.drawable.mission_icon_drawing
            "flags" -> R.drawable.mission_icon_flags
            "highknees" -> R.drawable.mission_icon_highknees
            "jumpingjacks" -> R.drawable.mission_icon_jumpingjacks
            "languagequiz" -> R.drawable.mission_icon_languagequiz
            "madebed" -> R.drawable.mission_icon_madebed
            "math" -> R.drawable.mission_icon_math
            "meme" -> R.drawable.mission_icon_meme
            "memory" -> R.drawable.mission_icon_memory
            "random" -> R.drawable.mission_icon_random
            "randomobject" -> R.drawable.mission_icon_randomobject
            "pethunt" -> R.drawable.mission_icon_pethunt
            "plank" -> R.drawable.mission_icon_plank
            "pushups" -> R.drawable.mission_icon_pushups
            "shake" -> R.drawable.mission_icon_shake
            "situps" -> R.drawable.mission_icon_situps
            "skyphoto" -> R.drawable.mission_icon_skyphoto
            "squats" -> R.drawable.mission_icon_squats
            "squathold" -> R.drawable.mission_icon_squathold
            "steps" -> R.drawable.mission_icon_steps
            "tonguetwister" -> R.drawable.mission_icon_tonguetwister
            "touchgrass" -> R.drawable.mission_icon_touchgrass
            else -> null
        }

    /**
     * Simply mirrors requiresRepGoal. statText checks this flag rather than the id, so an id that
     * has a unit branch still shows the plain stat when requiresRepGoal is false.
     */
    val supportsRepGoal: Boolean
        get() = requiresRepGoal

    /**
     * Only the seven listed ids get specific wording; push-ups, squats, sit-ups and every other id
     * share the reps label.
     */
    val goalLabel: String
        get() = when (id) {
            "highknees" -> "High Knees Goal"
            "dance" -> "Dance Duration"
            "plank" -> "Plank Duration"
            "shake" -> "Shake Goal"
            "steps" -> "Step Goal"
            "jumpingjacks" -> "Jumping Jack Goal"
            "squathold" -> "Squat Hold Duration"
            else -> "Reps to dismiss"
        }

    /**
     * True only for randomobject and pethunt. Each supports flag below likewise matches exactly
     * one id, so no two of these checks are true for the same method.
     */
    val supportsObjectSelection: Boolean
        get() = id == "randomobject" || id == "pethunt"

    val supportsLanguageSelection: Boolean
        get() = id == "languagequiz"

    val supportsMathDifficultySelection: Boolean
        get() = id == "math"

    val supportsCustomPhotoPrompt: Boolean
        get() = id == "customphoto"

    val supportsRandomPool: Boolean
        get() = id == "random"

    /**
     * Builds the goal text. It is called directly with a chosen goal, and by onboardingDescription
     * with null.
     */
    fun statText(repGoal: Int?): String =
        if (!supportsRepGoal) {
            // Without a rep goal, the fixed stat text is returned and repGoal is ignored.
            stat
        } else {
            // A null repGoal falls back to defaultRepGoal, which is 0 unless the constructor sets
            // it, giving for example "0 reps".
            val goal = repGoal ?: defaultRepGoal
            // Only the unit varies. For plank with repGoal 45 the result is "45 sec", for steps
            // with 500 it is "500 steps", and any id without its own branch uses reps.
            when (id) {
                "jumpingjacks" -> "$goal reps"
                "situps", "pushups", "squats" -> "$goal reps"
                "highknees" -> "$goal reps"
                "steps" -> "$goal steps"
                "dance", "plank", "squathold" -> "$goal sec"
                "shake" -> "$goal shakes"
                else -> "$goal reps"
            }
        }

    /**
     * Rough completion time as fixed text. It reads no goal, so a larger rep goal doesn't change
     * it, and ids such as typecode and random show "Varies".
     */
    val heroDuration: String
        get() = when (id) {
            "dance" -> "~10 sec"
            "67" -> "~30 sec"
            "shake" -> "~20 sec"
            "skyphoto" -> "~20 sec"
            "customphoto" -> "~20 sec"
            "randomobject" -> "~20 sec"
            "highknees" -> "~40 sec"
            "plank" -> "~30 sec"
            "situps" -> "~1 min"
            "jumpingjacks" -> "~1 min"
            "steps" -> "~1 min"
            "pushups", "squats", "tonguetwister", "drawing" -> "~2 min"
            "squathold" -> "~40 sec"
            "flags" -> "~25 sec"
            "languagequiz" -> "~40 sec"
            "math" -> "~45 sec"
            "memory" -> "~25 sec"
            "bibleverse" -> "~30 sec"
            "meme" -> "~30 sec"
            "pethunt" -> "~25 sec"
            "touchgrass" -> "~30 sec"
            "madebed" -> "~30 sec"
            else -> "Varies"
        }

    /**
     * Only languagequiz reads language. It takes that language's displayName, or
     * QuizLanguage.DEFAULT's when language is null, and appends " Quiz"; every other id ignores
     * the argument.
     */
    fun shieldActionLabel(language: QuizLanguage? = null): String =
        when (id) {
            "touchgrass" -> "Touch Grass"
            "skyphoto" -> "Photograph Sky"
            "customphoto" -> "Take Photo"
            "pethunt" -> "Find Pet"
            "randomobject" -> "Find Object"
            "typecode" -> "Type Code"
            "situps" -> "Start Sit-Ups"
            "squats" -> "Start Squats"
            "highknees" -> "Start High Knees"
            "pushups" -> "Start Push-Ups"
            "jumpingjacks" -> "Start Jumping Jacks"
            "steps" -> "Start Walking"
            "shake" -> "Start Shaking"
            "plank" -> "Start Plank"
            "dance" -> "Start Dancing"
            "67" -> "Do the 67"
            "squathold" -> "Start Squat Hold"
            "flags" -> "Start Flags"
            "languagequiz" -> (language ?: QuizLanguage.DEFAULT).displayName + " Quiz"
            "math" -> "Start Math"
            "memory" -> "Start Memory"
            "tonguetwister" -> "Start Tongue Twisters"
            "bibleverse" -> "Read Verse"
            "meme" -> "Recreate Meme"
            "madebed" -> "Make Your Bed"
            "drawing" -> "Start Drawing"
            "random" -> "Surprise Me"
            else -> "Start"
        }

    /**
     * Heading for each id. Unlisted ids, typecode among them, get the generic title.
     */
    val rationaleTitle: String
        get() = when (id) {
            "squats" -> "Why doing squats wakes you up"
            "pushups" -> "Why doing push-ups wakes you up"
            "situps" -> "Why doing sit-ups wakes you up"
            "jumpingjacks" -> "Why doing jumping jacks wakes you up"
            "steps" -> "Why taking steps wakes you up"
            "shake" -> "Why shaking your phone wakes you up"
            "plank" -> "Why holding a plank wakes you up"
            "dance" -> "Why dancing wakes you up"
            "flags" -> "Why guessing flags wakes you up"
            "squathold" -> "Why holding a squat wakes you up"
            "highknees" -> "Why doing high knees wakes you up"
            "math" -> "Why solving math wakes you up"
            "67" -> "Why doing the 67 wakes you up"
            "languagequiz" -> "Why a language quiz wakes you up"
            "tonguetwister" -> "Why tongue twisters wake you up"
            "touchgrass" -> "Why touching grass wakes you up"
            "skyphoto" -> "Why photographing the sky wakes you up"
            "customphoto" -> "Why snapping a photo wakes you up"
            "pethunt" -> "Why hunting a pet wakes you up"
            "randomobject" -> "Why hunting an object wakes you up"
            "meme" -> "Why recreating a meme wakes you up"
            "bibleverse" -> "Why reading a verse wakes you up"
            "madebed" -> "Why making your bed wakes you up"
            "drawing" -> "Why drawing wakes you up"
            "memory" -> "Why a memory game wakes you up"
            "random" -> "Why a surprise challenge wakes you up"
            else -> "Why this wakes you up"
        }

    /**
     * steps and every unlisted id go through statText(null), so their text is either the stat
     * field or the default goal with its unit. For example, a steps method with requiresRepGoal
     * true and defaultRepGoal 1000 shows "1000 steps".
     */
    val onboardingDescription: String
        get() = when (id) {
            "pushups" -> "Do push-ups to wake up"
            "situps" -> "Do sit-ups to wake up"
            "squats" -> "Do squats to wake up"
            "highknees" -> "Do high knees to wake up"
            "jumpingjacks" -> "Do jumping jacks to wake up"
            "steps" -> statText(null)
            "dance" -> "Dance for a few seconds to wake up"
            "plank" -> "Hold a plank to wake up"
            "skyphoto" -> "Snap a photo of the sky"
            "meme" -> "Take a selfie recreating a meme"
            "squathold" -> "Hold a squat to wake up"
            "randomobject" -> "Find and photograph a household object"
            "madebed" -> "Make your bed and take a photo"
            "drawing" -> "Draw a picture to wake up"
            "bibleverse" -> "Read a Bible verse aloud"
            else -> statText(null)
        }
}
