package com.galveno.pushclock.models

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.AirlineSeatFlat
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SportsGymnastics
import androidx.compose.material.icons.filled.SportsHandball
import androidx.compose.material.icons.filled.SportsMartialArts
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.Vibration

/**
 * Lookups here never throw for an unknown id. They fall back to pushups, so callers can pass
 * stored ids straight through.
 */
object DismissMethods {
    /**
     * This is declared before `all` so that the list holds this same instance, and so that byId
     * and resolveRandom can fall back to it. Its id must stay present in `all`, or the fallback
     * would name a method that lookups cannot find.
     */
    val pushups = DismissMethod(
        id = "pushups",
        displayName = "Push-ups",
        rationale = "Do push-ups in front of the camera to dismiss.",
        systemIcon = Icons.Filled.FitnessCenter,
        category = DismissMethodCategory.MOVEMENT,
        difficulty = DismissMethodDifficulty.MEDIUM,
        valueLabel = "15 reps",
        estimatedWakeTime = "1:58",
        cameraOnly = true,
        accessibilityVisionCompatible = true,
        defaultTarget = 15
    )

    /**
     * The list order is the display order for byCategory and the order of the random pool
     * candidates. Entries that omit cameraOnly or defaultTarget take the DismissMethod defaults.
     * Adding an entry with a new id makes it a random pool candidate unless it is excluded below.
     */
    val all = listOf(
        DismissMethod(
            id = "random",
            displayName = "Random",
            rationale = "A surprise challenge every morning.",
            systemIcon = Icons.Filled.Shuffle,
            category = DismissMethodCategory.SURPRISE,
            difficulty = DismissMethodDifficulty.MEDIUM,
            valueLabel = "Mystery",
            estimatedWakeTime = "?:??"
        ),
        pushups,
        DismissMethod(
            id = "squats",
            displayName = "Squats",
            rationale = "Do squats in front of the camera.",
            systemIcon = Icons.Filled.Accessibility,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            valueLabel = "20 reps",
            estimatedWakeTime = "2:15",
            cameraOnly = true,
            defaultTarget = 20
        ),
        DismissMethod(
            id = "jumpingjacks",
            displayName = "Jumping Jacks",
            rationale = "Do jumping jacks in front of the camera.",
            systemIcon = Icons.Filled.SportsMartialArts,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.HARD,
            valueLabel = "20 reps",
            estimatedWakeTime = "1:00",
            cameraOnly = true,
            defaultTarget = 20
        ),
        DismissMethod(
            id = "highknees",
            displayName = "High Knees",
            rationale = "Drive your knees up in front of the camera.",
            systemIcon = Icons.Filled.SportsHandball,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            valueLabel = "30 reps",
            estimatedWakeTime = "0:40",
            cameraOnly = true,
            defaultTarget = 30
        ),
        DismissMethod(
            id = "situps",
            displayName = "Sit-ups",
            rationale = "Do sit-ups side-on to the camera.",
            systemIcon = Icons.Filled.AirlineSeatFlat,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            valueLabel = "15 reps",
            estimatedWakeTime = "1:30",
            cameraOnly = true,
            defaultTarget = 15
        ),
        DismissMethod(
            id = "plank",
            displayName = "Plank",
            rationale = "Hold a plank side-on to the camera.",
            systemIcon = Icons.Filled.HorizontalRule,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            valueLabel = "30 sec",
            estimatedWakeTime = "0:30",
            cameraOnly = true,
            defaultTarget = 30
        ),
        DismissMethod(
            id = "steps",
            displayName = "Steps",
            rationale = "Walk it off. Take steps to dismiss.",
            systemIcon = Icons.Filled.DirectionsWalk,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "50 steps",
            estimatedWakeTime = "0:45",
            cameraOnly = true,
            defaultTarget = 50
        ),
        DismissMethod(
            id = "shake",
            displayName = "Shake",
            rationale = "Shake your phone to dismiss.",
            systemIcon = Icons.Filled.Vibration,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "20 shakes",
            estimatedWakeTime = "0:15",
            cameraOnly = true,
            defaultTarget = 20
        ),
        DismissMethod(
            id = "dance",
            displayName = "Dance",
            rationale = "Dance in front of the camera to dismiss.",
            systemIcon = Icons.Filled.Celebration,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "10 sec",
            estimatedWakeTime = "0:10",
            cameraOnly = true,
            defaultTarget = 10
        ),
        DismissMethod(
            id = "squathold",
            displayName = "Squat Hold",
            rationale = "Hold a squat in front of the camera.",
            systemIcon = Icons.Filled.SelfImprovement,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            valueLabel = "30 sec",
            estimatedWakeTime = "0:40",
            cameraOnly = true,
            defaultTarget = 30
        ),
        DismissMethod(
            id = "customphoto",
            displayName = "Snap This",
            rationale = "Photograph what you described.",
            systemIcon = Icons.Filled.CenterFocusStrong,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 photo",
            estimatedWakeTime = "0:20"
        ),
        DismissMethod(
            id = "madebed",
            displayName = "Picture of Made bed",
            rationale = "Photograph your made bed.",
            systemIcon = Icons.Filled.Bed,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 photo",
            estimatedWakeTime = "0:25"
        ),
        DismissMethod(
            id = "randomobject",
            displayName = "Object Hunt",
            rationale = "Find and photograph a random object.",
            systemIcon = Icons.Filled.TravelExplore,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 photo",
            estimatedWakeTime = "0:18"
        ),
        DismissMethod(
            id = "pethunt",
            displayName = "Pet Hunt",
            rationale = "Find and photograph a pet.",
            systemIcon = Icons.Filled.Pets,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 photo",
            estimatedWakeTime = "0:22"
        ),
        DismissMethod(
            id = "touchgrass",
            displayName = "Touch grass",
            rationale = "Photograph grass or plants.",
            systemIcon = Icons.Filled.Grass,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 photo",
            estimatedWakeTime = "0:30"
        ),
        DismissMethod(
            id = "skyphoto",
            displayName = "Sky Photo",
            rationale = "Photograph the sky.",
            systemIcon = Icons.Filled.Cloud,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 photo",
            estimatedWakeTime = "0:20"
        ),
        DismissMethod(
            id = "math",
            displayName = "Math problems",
            rationale = "Solve math problems to dismiss.",
            systemIcon = Icons.Filled.Calculate,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "5 problems",
            estimatedWakeTime = "0:42"
        ),
        DismissMethod(
            id = "memory",
            displayName = "Memory game",
            rationale = "Repeat a flashed sequence.",
            systemIcon = Icons.Filled.Memory,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "5 rounds",
            estimatedWakeTime = "0:22"
        ),
        DismissMethod(
            id = "flags",
            displayName = "Guess the Flag",
            rationale = "Identify country flags.",
            systemIcon = Icons.Filled.Flag,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "5 flags",
            estimatedWakeTime = "0:20"
        ),
        DismissMethod(
            id = "languagequiz",
            displayName = "Language Quiz",
            rationale = "Translate 5 words to dismiss.",
            systemIcon = Icons.Filled.Translate,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "5 words",
            estimatedWakeTime = "0:35"
        ),
        DismissMethod(
            id = "bibleverse",
            displayName = "Bible Verse",
            rationale = "Read a Bible verse aloud to dismiss.",
            systemIcon = Icons.Filled.MenuBook,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 verse",
            estimatedWakeTime = "0:30"
        ),
        DismissMethod(
            id = "drawing",
            displayName = "Draw a Picture",
            rationale = "Draw the prompt to dismiss.",
            systemIcon = Icons.Filled.Brush,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.MEDIUM,
            valueLabel = "1 drawing",
            estimatedWakeTime = "1:00"
        ),
        DismissMethod(
            id = "67",
            displayName = "The 67",
            rationale = "Alternate raising each arm in front of the camera.",
            systemIcon = Icons.Filled.SportsGymnastics,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "15 reps",
            estimatedWakeTime = "0:30",
            cameraOnly = true,
            defaultTarget = 15
        ),
        DismissMethod(
            id = "tonguetwister",
            displayName = "Tongue Twister",
            rationale = "Say a phrase out loud.",
            systemIcon = Icons.Filled.RecordVoiceOver,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.MEDIUM,
            valueLabel = "3 twisters",
            estimatedWakeTime = "1:30"
        ),
        DismissMethod(
            id = "meme",
            displayName = "Recreate a Meme",
            rationale = "Take a selfie recreating a meme.",
            systemIcon = Icons.Filled.TheaterComedy,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 photo",
            estimatedWakeTime = "0:30"
        ),
        DismissMethod(
            id = "typecode",
            displayName = "Type the Code",
            rationale = "Type a short code to wake up.",
            systemIcon = Icons.Filled.Keyboard,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            valueLabel = "1 code",
            estimatedWakeTime = "0:15"
        )
    )

    // Methods left out of category listings and the random pool.
    val systemOnlyIds: Set<String> = setOf("typecode")

    /**
     * The first match wins, so ids in `all` must stay unique. An unknown id yields pushups rather
     * than failing. "random" returns its own placeholder entry; use resolveRandom to get a
     * concrete method.
     */
    fun byId(id: String): DismissMethod =
        all.firstOrNull { it.id == id } ?: pushups

    /**
     * The result keeps the order of `all` and leaves out systemOnlyIds. "random" appears only
     * under SURPRISE, the category it is declared with.
     */
    fun byCategory(category: DismissMethodCategory): List<DismissMethod> =
        all.filter { it.category == category && it.id !in systemOnlyIds }

    // Object categories a photo-hunt method may pick from; null means no restriction.
    fun allowedObjectCategories(id: String): Set<DismissObjectCategory>? = when (id) {
        "pethunt" -> setOf(DismissObjectCategory.PETS)
        "randomobject" -> DismissObjectCategory.entries.toSet() - DismissObjectCategory.PETS
        else -> null
    }

    /**
     * This goes through byId, so an unknown id answers with the pushups entry's value.
     */
    fun supportsObjectSelection(id: String): Boolean =
        byId(id).supportsObjectSelection

    /**
     * Property initializers in an object run top to bottom. This line must stay below `all` and
     * systemOnlyIds, or it would read them before they are set. "random" is excluded so that a
     * resolved pick is a concrete method, and "customphoto" and system-only ids are never drawn.
     */
    val randomPoolCandidates: List<DismissMethod> =
        all.filter { it.id != "random" && it.id != "customphoto" && it.id !in systemOnlyIds }

    /**
     * The ids are in the same order as randomPoolCandidates, which follows the order of `all`.
     */
    val randomPoolCandidateIds: List<String> = randomPoolCandidates.map { it.id }

    fun randomPool(randomPoolIds: List<String>?): List<DismissMethod> {
        // A null or empty selection means no restriction, so every candidate is eligible.
        if (randomPoolIds.isNullOrEmpty()) return randomPoolCandidates
        // A set makes the membership test constant time and collapses duplicate ids.
        val allowed = randomPoolIds.toSet()
        // This filters the candidates rather than mapping the saved ids. The result keeps the
        // order of `all`, drops unknown and excluded ids, and holds each method once even if an id
        // was saved twice.
        val pool = randomPoolCandidates.filter { it.id in allowed }
        // When none of the saved ids survive the filter, the whole candidate list is used instead.
        // This covers stale ids and ids that are never candidates, such as "random", "customphoto"
        // or "typecode". The returned pool is therefore empty only if randomPoolCandidates itself
        // is empty.
        return pool.ifEmpty { randomPoolCandidates }
    }

    /**
     * Only "random" is resolved, and the result is never "random" itself, because that id is
     * excluded from the candidates.
     */
    fun resolveRandom(id: String, randomPoolIds: List<String>? = null): String {
        // Any other id is returned unchanged, including unknown ones. Callers that need a real
        // method still go through byId, which maps unknown ids to pushups.
        if (id != "random") return id
        // randomOrNull returns null only for an empty pool. randomPool never returns one while
        // candidates exist, so the pushups fallback guards only against an empty candidate list.
        return randomPool(randomPoolIds).randomOrNull()?.id ?: pushups.id
    }
}
