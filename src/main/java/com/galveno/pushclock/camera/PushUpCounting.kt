/*
 * Returns true when every passed joint exists with confidence ≥ 0.5; empty input gives true.
 */
package com.galveno.pushclock.camera

internal const val framingHintVisibility = 0.5f

internal fun jointsConfidentlyInFrame(vararg joints: DetectedJoint?): Boolean =
    joints.all { j -> j != null && j.confidence >= framingHintVisibility }
