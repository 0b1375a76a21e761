package com.galveno.pushclock.models

/**
 * Groups of [DismissObject]s, each with a label for display.
 */
enum class DismissObjectCategory(val label: String) {
    /**
     * Declaration order fixes the order of entries; label is display text only.
     */
    AROUND_THE_HOUSE("Around the House"),
    KITCHEN("Kitchen"),
    BATHROOM("Bathroom"),
    BEDROOM("Bedroom"),
    TECH_AND_OFFICE("Tech & Office"),
    OUTDOORS("Outdoors"),
    CLOTHING_AND_ACCESSORIES("Clothing & Accessories"),
    PETS("Pets"),
    ;
}
