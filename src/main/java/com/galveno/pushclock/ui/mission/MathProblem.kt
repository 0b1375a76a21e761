/*
 * Holds one arithmetic problem and recomputes its answer and prompt text on each access.
 */
package com.galveno.pushclock.ui.mission

internal data class MathProblem(val lhs: Int, val rhs: Int, val op: MathOp) {
    val answer: Int
        get() = when (op) {
            MathOp.ADD -> lhs + rhs
            MathOp.SUBTRACT -> lhs - rhs
            MathOp.MULTIPLY -> lhs * rhs
        }
    val prompt: String
        get() {
            val sign = when (op) {
                MathOp.ADD -> "+"
                // This is the Unicode minus sign, not a hyphen, so the prompt reads "7 − 3".
                MathOp.SUBTRACT -> "−"
                MathOp.MULTIPLY -> "×"
            }
            return "$lhs $sign $rhs"
        }
}
