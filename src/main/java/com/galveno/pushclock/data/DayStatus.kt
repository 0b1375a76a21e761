/*
 * Lists the four states a day can have: completed, frozen, pending or missed.
 */
package com.galveno.pushclock.data

enum class DayStatus { COMPLETED, FROZEN, PENDING, MISSED }
