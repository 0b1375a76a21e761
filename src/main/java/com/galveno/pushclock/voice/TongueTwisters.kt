/*
 * Supplies a fixed list of 17 tongue twisters and picks three different ones at random on each
 * call.
 */
package com.galveno.pushclock.voice

object TongueTwisters {

    val pool: List<String> = listOf(
        "Peter Piper picked a peck of pickled peppers.",
        "She sells seashells by the seashore.",
        "How much wood would a woodchuck chuck if a woodchuck could chuck wood.",
        "Fuzzy Wuzzy was a bear, Fuzzy Wuzzy had no hair.",
        "Sally sells seashells down by the seashore.",
        "Red lorry, yellow lorry, red lorry, yellow lorry.",
        "Toy boat, toy boat, toy boat.",
        "Unique New York, unique New York.",
        "Irish wristwatch, Swiss wristwatch.",
        "Six slippery snails slid slowly seaward.",
        "I scream, you scream, we all scream for ice cream.",
        "A proper copper coffee pot.",
        "Betty bought a bit of butter but the butter was bitter.",
        "Round and round the rugged rocks the ragged rascal ran.",
        "Big black bug bit a big black bear.",
        "The sixth sick sheik's sixth sheep's sick.",
        "Truly rural, truly rural, truly rural.",
    )

    /**
     * Shuffles a copy, leaving pool in its declared order, and keeps the first three. Since pool
     * has 17 entries, the result always holds exactly three different twisters, though separate
     * calls may repeat them.
     */
    fun randomThree(): List<String> = pool.shuffled().take(3)
}
