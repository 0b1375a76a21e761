/*
 * Holds the fixed catalog of dismiss objects and the lookup that picks a subset of it. Callers
 * pass optional category and id filters to objects(), which narrows the catalog by category first
 * and then by id. When the ids match nothing, it falls back to the category-only result. The
 * catalog is built once in the companion object and shared by every call. Results always keep
 * catalog order, never the order of the ids passed in.
 */
package com.galveno.pushclock.models

/**
 * An object from the built-in catalog, shown with an emoji and a display name
 * and grouped by [DismissObjectCategory].
 */
data class DismissObject(
    val id: String,
    val emoji: String,
    val displayName: String,
    val category: DismissObjectCategory
) {
    /**
     * The companion holds no mutable state, so repeated calls to objects() with the same arguments
     * return equal lists.
     */
    companion object {
        /**
         * Entries are grouped by category in the same order the enum declares them, and each id
         * appears once, so filtering by id never yields duplicates and grouped views follow enum
         * order without sorting. The id is the only field objects() matches against; emoji and
         * displayName play no part in lookup.
         */
        val catalog: List<DismissObject> = listOf(
            // Around the House
            DismissObject("door", "🚪", "Door", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("chair", "🪑", "Chair", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("couch", "🛋️", "Couch", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("lamp", "💡", "Lamp", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("clock", "🕐", "Clock", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("mirror", "🪞", "Mirror", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("window", "🪟", "Window", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("picture_frame", "🖼️", "Picture Frame", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("candle", "🕯️", "Candle", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("houseplant", "🪴", "Houseplant", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("broom", "🧹", "Broom", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("trash_can", "🗑️", "Trash Can", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("key", "🔑", "Key", DismissObjectCategory.AROUND_THE_HOUSE),
            DismissObject("umbrella", "☂️", "Umbrella", DismissObjectCategory.AROUND_THE_HOUSE),

            // Kitchen
            DismissObject("sink", "🚰", "Sink", DismissObjectCategory.KITCHEN),
            DismissObject("refrigerator", "🧊", "Refrigerator", DismissObjectCategory.KITCHEN),
            DismissObject("mug", "☕️", "Mug", DismissObjectCategory.KITCHEN),
            DismissObject("plate", "🍽️", "Plate", DismissObjectCategory.KITCHEN),
            DismissObject("fork", "🍴", "Fork", DismissObjectCategory.KITCHEN),
            DismissObject("spoon", "🥄", "Spoon", DismissObjectCategory.KITCHEN),
            DismissObject("knife", "🔪", "Knife", DismissObjectCategory.KITCHEN),
            DismissObject("pot", "🍲", "Pot", DismissObjectCategory.KITCHEN),
            DismissObject("kettle", "🫖", "Kettle", DismissObjectCategory.KITCHEN),
            DismissObject("cup", "🥤", "Cup", DismissObjectCategory.KITCHEN),
            DismissObject("bowl", "🥣", "Bowl", DismissObjectCategory.KITCHEN),

            // Bathroom
            DismissObject("toilet", "🚽", "Toilet", DismissObjectCategory.BATHROOM),
            DismissObject("toothbrush", "🪥", "Toothbrush", DismissObjectCategory.BATHROOM),
            DismissObject("soap", "🧼", "Soap", DismissObjectCategory.BATHROOM),
            DismissObject("bathtub", "🛁", "Bathtub", DismissObjectCategory.BATHROOM),
            DismissObject("lotion", "🧴", "Lotion", DismissObjectCategory.BATHROOM),
            DismissObject("toilet_paper", "🧻", "Toilet Paper", DismissObjectCategory.BATHROOM),
            DismissObject("sponge", "🧽", "Sponge", DismissObjectCategory.BATHROOM),

            // Bedroom
            DismissObject("bed", "🛏️", "Bed", DismissObjectCategory.BEDROOM),
            DismissObject("teddy_bear", "🧸", "Teddy Bear", DismissObjectCategory.BEDROOM),
            DismissObject("alarm_clock", "⏰", "Alarm Clock", DismissObjectCategory.BEDROOM),
            DismissObject("slippers", "🥿", "Slippers", DismissObjectCategory.BEDROOM),

            // Tech & Office
            DismissObject("laptop", "💻", "Laptop", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("phone", "📱", "Phone", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("keyboard", "⌨️", "Keyboard", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("mouse", "🖱️", "Mouse", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("headphones", "🎧", "Headphones", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("tv", "📺", "TV", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("camera", "📷", "Camera", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("book", "📚", "Book", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("scissors", "✂️", "Scissors", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("pen", "🖊️", "Pen", DismissObjectCategory.TECH_AND_OFFICE),
            DismissObject("pencil", "✏️", "Pencil", DismissObjectCategory.TECH_AND_OFFICE),

            // Outdoors
            DismissObject("shoe", "👟", "Shoe", DismissObjectCategory.OUTDOORS),
            DismissObject("car", "🚗", "Car", DismissObjectCategory.OUTDOORS),
            DismissObject("bicycle", "🚲", "Bicycle", DismissObjectCategory.OUTDOORS),
            DismissObject("tree", "🌳", "Tree", DismissObjectCategory.OUTDOORS),
            DismissObject("flower", "🌸", "Flower", DismissObjectCategory.OUTDOORS),
            DismissObject("mailbox", "📫", "Mailbox", DismissObjectCategory.OUTDOORS),
            DismissObject("ball", "⚽", "Ball", DismissObjectCategory.OUTDOORS),
            DismissObject("skateboard", "🛹", "Skateboard", DismissObjectCategory.OUTDOORS),

            // Clothing & Accessories
            DismissObject("hat", "🧢", "Hat", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),
            DismissObject("glasses", "👓", "Glasses", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),
            DismissObject("watch", "⌚️", "Watch", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),
            DismissObject("backpack", "🎒", "Backpack", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),
            DismissObject("sock", "🧦", "Sock", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),
            DismissObject("glove", "🧤", "Glove", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),
            DismissObject("shirt", "👕", "Shirt", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),
            DismissObject("jacket", "🧥", "Jacket", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),
            DismissObject("ring", "💍", "Ring", DismissObjectCategory.CLOTHING_AND_ACCESSORIES),

            // Pets
            DismissObject("dog", "🐶", "Dog", DismissObjectCategory.PETS),
            DismissObject("cat", "🐱", "Cat", DismissObjectCategory.PETS),
            DismissObject("hamster", "🐹", "Hamster", DismissObjectCategory.PETS),
            DismissObject("rabbit", "🐰", "Rabbit", DismissObjectCategory.PETS),
            DismissObject("bird", "🐦", "Bird", DismissObjectCategory.PETS),
            DismissObject("parrot", "🦜", "Parrot", DismissObjectCategory.PETS),
            DismissObject("turtle", "🐢", "Turtle", DismissObjectCategory.PETS),
            DismissObject("fish", "🐟", "Fish", DismissObjectCategory.PETS),
        )

        /**
         * Returns the whole catalog when both filters are null or empty. An empty category set is
         * not treated like null: it filters everything out, so the result is empty whatever ids
         * are given. For example, ids ["mug", "dog"] with {KITCHEN} returns [mug], while ids
         * ["dog"] with {KITCHEN} matches nothing in the kitchen and returns all kitchen items
         * instead.
         */
        fun objects(
            ids: List<String>?,
            categories: Set<DismissObjectCategory>? = null
        ): List<DismissObject> {
            // If a category filter is provided, keep only catalog items whose category is in the set.
            val categoryFiltered = if (categories != null) {
                // The membership test runs against the set, and the results stay in catalog order.
                catalog.filter { it.category in categories }
            } else {
                // No new list is built here, so with no category filter the caller receives the
                // companion's catalog list itself.
                catalog
            }
            // An explicit id list narrows the result further, unless nothing would be left.
            if (!ids.isNullOrEmpty()) {
                // Converting to a set makes repeated ids count once. Ids that are not in the
                // catalog are never matched and cause no error.
                val allowed = ids.toSet()
                // Filtering the category-narrowed list rather than the full catalog means an id
                // outside the chosen categories is dropped, even if it exists in the catalog.
                val filtered = categoryFiltered.filter { it.id in allowed }
                // Only a non-empty match replaces the category result. A list whose ids are all
                // unknown or excluded falls through instead of yielding an empty list.
                if (filtered.isNotEmpty()) return filtered
            }
            // Reached when ids is null or empty, or when no id matched. The result may still be
            // empty if the category set excluded everything.
            return categoryFiltered
        }
    }
}
