/*
 * Lists the bundled meme images, each pairing a string id with a drawable resource, and picks one
 * at random.
 */
package com.galveno.pushclock.models

import com.galveno.pushclock.R

/**
 * A meme image from the bundled collection.
 */
data class Meme(val id: String, val res: Int) {
    companion object {
        val all: List<Meme> = listOf(
            Meme("meme_1", R.drawable.meme1),
            Meme("meme_2", R.drawable.meme2),
            Meme("meme_3", R.drawable.meme3),
            Meme("meme_4", R.drawable.meme4),
            Meme("meme_5", R.drawable.meme5),
            Meme("meme_6", R.drawable.meme6),
            Meme("meme_7", R.drawable.meme7),
            Meme("meme_8", R.drawable.meme8),
            Meme("meme_9", R.drawable.meme9),
            Meme("meme_10", R.drawable.meme10)
        )

        /**
         * Draws uniformly from all using Kotlin's default Random. The list is never empty, so this
         * never throws, and the same meme can come up twice in a row.
         */
        fun random(): Meme = all.random()
    }
}
