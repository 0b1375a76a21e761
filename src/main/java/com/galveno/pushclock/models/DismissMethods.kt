/*
 * Holds the catalog of dismiss challenges as DismissMethod entries and answers lookups over it: by
 * id, by category, object limits for photo hunts, and a random pick. The list `all` is the single
 * source, and category listings and the random pool are filtered views of it, with systemOnlyIds
 * removed from both. The placeholder id "random" is turned into a concrete id by resolveRandom,
 * which draws from the pool built by randomPool. Every lookup by id falls back to pushups when the
 * id is unknown, so callers always get a usable method.
 */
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
 * A singleton whose state is only read-only vals, built once when the object is first used; the
 * initializers run in source order, so a val may only read vals declared above it.
 */
object DismissMethods {
    /**
     * Kept as its own val because byId and resolveRandom use it as the fallback and `all` holds
     * this same entry. It must stay above `all`: if it moved below, `all` would be built while
     * this val was still null at runtime.
     */
    val pushups = DismissMethod(
        id = "pushups",
        label = "Push-ups",
        description = "Do push-ups in front of the camera to dismiss.",
        icon = Icons.Filled.FitnessCenter,
        category = DismissMethodCategory.MOVEMENT,
        difficulty = DismissMethodDifficulty.MEDIUM,
        stat = "15 reps",
        bestTime = "1:58",
        requiresRepGoal = true,
        accessibilityVisionCompatible = true,
        defaultRepGoal = 15
    )

    /**
     * The list order is the display order for byCategory and the order of the random pool
     * candidates. Entries that omit requiresRepGoal or defaultRepGoal take the DismissMethod defaults.
     * Adding an entry with a new id makes it a random pool candidate unless it is excluded below.
     */
    val all = listOf(
        DismissMethod(
            id = "random",
            label = "Random",
            description = "A surprise challenge every morning.",
            icon = Icons.Filled.Shuffle,
            category = DismissMethodCategory.SURPRISE,
            difficulty = DismissMethodDifficulty.MEDIUM,
            stat = "Mystery",
            bestTime = "?:??"
        ),
        pushups,
        DismissMethod(
            id = "squats",
            label = "Squats",
            description = "Do squats in front of the camera.",
            icon = Icons.Filled.Accessibility,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            stat = "20 reps",
            bestTime = "2:15",
            requiresRepGoal = true,
            defaultRepGoal = 20
        ),
        DismissMethod(
            id = "jumpingjacks",
            label = "Jumping Jacks",
            description = "Do jumping jacks in front of the camera.",
            icon = Icons.Filled.SportsMartialArts,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.HARD,
            stat = "20 reps",
            bestTime = "1:00",
            requiresRepGoal = true,
            defaultRepGoal = 20
        ),
        DismissMethod(
            id = "highknees",
            label = "High Knees",
            description = "Drive your knees up in front of the camera.",
            icon = Icons.Filled.SportsHandball,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            stat = "30 reps",
            bestTime = "0:40",
            requiresRepGoal = true,
            defaultRepGoal = 30
        ),
        DismissMethod(
            id = "situps",
            label = "Sit-ups",
            description = "Do sit-ups side-on to the camera.",
            icon = Icons.Filled.AirlineSeatFlat,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            stat = "15 reps",
            bestTime = "1:30",
            requiresRepGoal = true,
            defaultRepGoal = 15
        ),
        DismissMethod(
            id = "plank",
            label = "Plank",
            description = "Hold a plank side-on to the camera.",
            icon = Icons.Filled.HorizontalRule,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            stat = "30 sec",
            bestTime = "0:30",
            requiresRepGoal = true,
            defaultRepGoal = 30
        ),
        DismissMethod(
            id = "steps",
            label = "Steps",
            description = "Walk it off. Take steps to dismiss.",
            icon = Icons.Filled.DirectionsWalk,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "50 steps",
            bestTime = "0:45",
            requiresRepGoal = true,
            defaultRepGoal = 50
        ),
        DismissMethod(
            id = "shake",
            label = "Shake",
            description = "Shake your phone to dismiss.",
            icon = Icons.Filled.Vibration,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "20 shakes",
            bestTime = "0:15",
            requiresRepGoal = true,
            defaultRepGoal = 20
        ),
        DismissMethod(
            id = "dance",
            label = "Dance",
            description = "Dance in front of the camera to dismiss.",
            icon = Icons.Filled.Celebration,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "10 sec",
            bestTime = "0:10",
            requiresRepGoal = true,
            defaultRepGoal = 10
        ),
        DismissMethod(
            id = "squathold",
            label = "Squat Hold",
            description = "Hold a squat in front of the camera.",
            icon = Icons.Filled.SelfImprovement,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.MEDIUM,
            stat = "30 sec",
            bestTime = "0:40",
            requiresRepGoal = true,
            defaultRepGoal = 30
        ),
        DismissMethod(
            id = "customphoto",
            label = "Snap This",
            description = "Photograph what you described.",
            icon = Icons.Filled.CenterFocusStrong,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 photo",
            bestTime = "0:20"
        ),
        DismissMethod(
            id = "madebed",
            label = "Picture of Made bed",
            description = "Photograph your made bed.",
            icon = Icons.Filled.Bed,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 photo",
            bestTime = "0:25"
        ),
        DismissMethod(
            id = "randomobject",
            label = "Object Hunt",
            description = "Find and photograph a random object.",
            icon = Icons.Filled.TravelExplore,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 photo",
            bestTime = "0:18"
        ),
        DismissMethod(
            id = "pethunt",
            label = "Pet Hunt",
            description = "Find and photograph a pet.",
            icon = Icons.Filled.Pets,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 photo",
            bestTime = "0:22"
        ),
        DismissMethod(
            id = "touchgrass",
            label = "Touch grass",
            description = "Photograph grass or plants.",
            icon = Icons.Filled.Grass,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 photo",
            bestTime = "0:30"
        ),
        DismissMethod(
            id = "skyphoto",
            label = "Sky Photo",
            description = "Photograph the sky.",
            icon = Icons.Filled.Cloud,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 photo",
            bestTime = "0:20"
        ),
        DismissMethod(
            id = "math",
            label = "Math problems",
            description = "Solve math problems to dismiss.",
            icon = Icons.Filled.Calculate,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "5 problems",
            bestTime = "0:42"
        ),
        DismissMethod(
            id = "memory",
            label = "Memory game",
            description = "Repeat a flashed sequence.",
            icon = Icons.Filled.Memory,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "5 rounds",
            bestTime = "0:22"
        ),
        DismissMethod(
            id = "flags",
            label = "Guess the Flag",
            description = "Identify country flags.",
            icon = Icons.Filled.Flag,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "5 flags",
            bestTime = "0:20"
        ),
        DismissMethod(
            id = "languagequiz",
            label = "Language Quiz",
            description = "Translate 5 words to dismiss.",
            icon = Icons.Filled.Translate,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "5 words",
            bestTime = "0:35"
        ),
        DismissMethod(
            id = "bibleverse",
            label = "Bible Verse",
            description = "Read a Bible verse aloud to dismiss.",
            icon = Icons.Filled.MenuBook,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 verse",
            bestTime = "0:30"
        ),
        DismissMethod(
            id = "drawing",
            label = "Draw a Picture",
            description = "Draw the prompt to dismiss.",
            icon = Icons.Filled.Brush,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.MEDIUM,
            stat = "1 drawing",
            bestTime = "1:00"
        ),
        DismissMethod(
            id = "67",
            label = "The 67",
            description = "Alternate raising each arm in front of the camera.",
            icon = Icons.Filled.SportsGymnastics,
            category = DismissMethodCategory.MOVEMENT,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "15 reps",
            bestTime = "0:30",
            requiresRepGoal = true,
            defaultRepGoal = 15
        ),
        DismissMethod(
            id = "tonguetwister",
            label = "Tongue Twister",
            description = "Say a phrase out loud.",
            icon = Icons.Filled.RecordVoiceOver,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.MEDIUM,
            stat = "3 twisters",
            bestTime = "1:30"
        ),
        DismissMethod(
            id = "meme",
            label = "Recreate a Meme",
            description = "Take a selfie recreating a meme.",
            icon = Icons.Filled.TheaterComedy,
            category = DismissMethodCategory.PHOTO,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 photo",
            bestTime = "0:30"
        ),
        DismissMethod(
            id = "typecode",
            label = "Type the Code",
            description = "Type a short code to wake up.",
            icon = Icons.Filled.Keyboard,
            category = DismissMethodCategory.MENTAL,
            difficulty = DismissMethodDifficulty.EASY,
            stat = "1 code",
            bestTime = "0:15"
        )
    )

    // Methods left out of category listings and the random pool.
    val systemOnlyIds: Set<String> = setOf("typecode")

    /**
     * Linear search of `all` in list order, so if two entries ever share an id the first one wins.
     * An unknown or mistyped id such as "pushup" gives pushups instead of null. The id "random"
     * matches the Random entry itself and is not resolved here; use resolveRandom for that.
     */
    fun byId(id: String): DismissMethod =
        all.firstOrNull { it.id == id } ?: pushups

    /**
     * Keeps the order of `all`, so entries appear in catalog order rather than sorted. For MENTAL
     * this gives math, memory, flags, languagequiz, bibleverse, drawing and tonguetwister, and
     * leaves out typecode. For MOVEMENT, "67" comes after squathold because of where it sits in
     * the list. A category with no entries gives an empty list.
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
     * Goes through byId, so an unknown id reports the pushups entry's value rather than false.
     */
    fun supportsObjectSelection(id: String): Boolean =
        byId(id).supportsObjectSelection

    /**
     * Every entry except "random", "customphoto" and the systemOnlyIds, in `all` order: 24 of the
     * 27 entries. "random" is left out so a draw cannot return the placeholder. The list is
     * computed once at init, so it must stay below `all` and systemOnlyIds. It is never empty, and
     * randomPool and resolveRandom depend on that.
     */
    val randomPoolCandidates: List<DismissMethod> =
        all.filter { it.id != "random" && it.id != "customphoto" && it.id !in systemOnlyIds }

    /**
     * Same order as randomPoolCandidates, one id per candidate, with no duplicates as long as the
     * ids in `all` stay unique.
     */
    val randomPoolCandidateIds: List<String> = randomPoolCandidates.map { it.id }

    /**
     * Narrows the candidates to the ids the caller allows. The result follows candidate order, not
     * the order of randomPoolIds, and repeating an id in the input does not give it more weight.
     * Ids that are not candidates, including "random", "customphoto", "typecode" or unknown
     * strings, are dropped silently.
     */
    fun randomPool(randomPoolIds: List<String>?): List<DismissMethod> {
        // Null and an empty list both mean "no restriction". After this check the compiler treats
        // randomPoolIds as non-null.
        if (randomPoolIds.isNullOrEmpty()) return randomPoolCandidates
        // Turned into a set so that each membership test below does not scan the list, and so
        // repeated ids collapse.
        val allowed = randomPoolIds.toSet()
        // Example: ["math", "typecode", "bogus", "math"] becomes the set {math, typecode, bogus},
        // and filtering the candidates keeps only math.
        val pool = randomPoolCandidates.filter { it.id in allowed }
        // If every given id was dropped, for example ["typecode"], the full candidate list is
        // returned instead of an empty pool. Because of this the result is never empty.
        return pool.ifEmpty { randomPoolCandidates }
    }

    /**
     * Returns the id a dismiss should actually use. Any id other than "random" passes through
     * unchanged and is not checked against the catalog, unlike byId. Each call for "random" draws
     * again, so two calls with the same arguments can return different ids.
     */
    fun resolveRandom(id: String, randomPoolIds: List<String>? = null): String {
        // An unknown id such as "bogus" is returned as is here. Only a later byId call would map
        // it to pushups.
        if (id != "random") return id
        // A uniform pick from the pool using Kotlin's default Random. randomPool never returns an
        // empty list while randomPoolCandidates is non-empty, so the pushups fallback is reached
        // only if that list ever became empty. Example: ["math", "flags"] gives "math" or "flags"
        // with equal chance.
        return randomPool(randomPoolIds).randomOrNull()?.id ?: pushups.id
    }
}
