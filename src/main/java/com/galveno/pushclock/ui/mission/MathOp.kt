/*
 * Enumerates the three operations that MathProblem computes and renders as text.
 */
package com.galveno.pushclock.ui.mission

internal enum class MathOp { ADD, SUBTRACT, MULTIPLY }
