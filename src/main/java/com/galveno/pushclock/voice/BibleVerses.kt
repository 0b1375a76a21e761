/*
 * Keeps a fixed, ordered list of 36 short scripture verses and hands out random, non-repeating
 * selections from it. The list is built once and never changed. Each call to random shuffles a
 * fresh copy, so successive calls are independent and may return some of the same verses.
 */
package com.galveno.pushclock.voice

/**
 * Because this is an object, it is created on first access and the one instance is shared by every
 * caller.
 */
object BibleVerses {

    /**
     * Entries keep their capitals and punctuation. Several references cover a verse range, so
     * reference is free text rather than a parsed chapter and verse. The order here does not
     * matter to random, which shuffles before choosing.
     */
    val all: List<BibleVerse> = listOf(
        BibleVerse("This is the day that the Lord has made. We will rejoice and be glad in it.", "Psalm 118:24"),
        BibleVerse("Weeping may stay for the night, but joy comes in the morning.", "Psalm 30:5"),
        BibleVerse("Satisfy us in the morning with your loving kindness, that we may rejoice.", "Psalm 90:14"),
        BibleVerse("His compassions don't fail. They are new every morning.", "Lamentations 3:22-23"),
        BibleVerse("I can do all things through Christ who strengthens me.", "Philippians 4:13"),
        BibleVerse("Trust in the Lord with all your heart, and don't lean on your own understanding.", "Proverbs 3:5"),
        BibleVerse("Be strong and courageous. Don't be afraid, neither be dismayed.", "Joshua 1:9"),
        BibleVerse("Don't be afraid, for I am with you. Don't be dismayed, for I am your God.", "Isaiah 41:10"),
        BibleVerse("God is our refuge and strength, a very present help in trouble.", "Psalm 46:1"),
        BibleVerse("We know that all things work together for good for those who love God.", "Romans 8:28"),
        BibleVerse("Blessed are the peacemakers, for they shall be called children of God.", "Matthew 5:9"),
        BibleVerse("Rejoice in the Lord always. Again I will say, rejoice.", "Philippians 4:4"),
        BibleVerse("Your word is a lamp to my feet, and a light for my path.", "Psalm 119:105"),
        BibleVerse("The Lord is my shepherd; I shall lack nothing.", "Psalm 23:1"),
        BibleVerse("He who doesn't love doesn't know God, for God is love.", "1 John 4:8"),
        BibleVerse("Come to me, all you who labor, and I will give you rest.", "Matthew 11:28"),
        BibleVerse("A cheerful heart makes good medicine, but a crushed spirit dries up the bones.", "Proverbs 17:22"),
        BibleVerse("Whatever you do, work heartily, as for the Lord, and not for men.", "Colossians 3:23"),
        BibleVerse("Now faith is assurance of things hoped for, proof of things not seen.", "Hebrews 11:1"),
        BibleVerse("Let every man be swift to hear, slow to speak, and slow to anger.", "James 1:19"),
        BibleVerse("Be kind to one another, tenderhearted, forgiving each other.", "Ephesians 4:32"),
        BibleVerse("The Lord is my light and my salvation. Whom shall I fear?", "Psalm 27:1"),
        BibleVerse("Therefore don't be anxious for tomorrow, for tomorrow will be anxious for itself.", "Matthew 6:34"),
        BibleVerse("I will lift up my eyes to the hills. Where does my help come from?", "Psalm 121:1"),
        BibleVerse("Taste and see that the Lord is good.", "Psalm 34:8"),
        BibleVerse("Love is patient and is kind. Love doesn't envy.", "1 Corinthians 13:4"),
        BibleVerse("In everything give thanks, for this is the will of God in Christ Jesus.", "1 Thessalonians 5:18"),
        BibleVerse("You shall love the Lord your God with all your heart.", "Mark 12:30"),
        BibleVerse("The Lord your God is among you, a mighty one who will save.", "Zephaniah 3:17"),
        BibleVerse("He has shown you to act justly, to love mercy, and to walk humbly with your God.", "Micah 6:8"),
        BibleVerse("Give thanks to the Lord, for he is good. His loving kindness endures forever.", "Psalm 107:1"),
        BibleVerse("Delight yourself in the Lord, and he will give you the desires of your heart.", "Psalm 37:4"),
        BibleVerse("The fruit of the Spirit is love, joy, peace, patience, kindness, and goodness.", "Galatians 5:22"),
        BibleVerse("Let your light shine before men, that they may see your good works.", "Matthew 5:16"),
        BibleVerse("Cast all your worries on him, because he cares for you.", "1 Peter 5:7"),
        BibleVerse("Make a joyful noise to the Lord, all you lands.", "Psalm 100:1"),
    )

    /**
     * Shuffles a copy of all, leaving all in its declared order, then keeps the first count
     * entries. A negative count is clamped to 0 and gives an empty list. take stops at the end of
     * the list, so random(50) returns all 36 verses in shuffled order instead of failing.
     * Positions are drawn without replacement, so one call never returns the same verse twice:
     * random(5) gives five different verses.
     */
    fun random(count: Int): List<BibleVerse> = all.shuffled().take(count.coerceAtLeast(0))
}
