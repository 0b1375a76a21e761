package com.galveno.pushclock.ui.sounds

import java.io.File

/** The control's own flow: choose → (record or import) → trim. */
internal sealed interface Phase {
    /** First stage: pick an existing file or record a new clip. */
    data object Choose : Phase

    /** A clip is being recorded. */
    data object Record : Phase

    /** The picked file is being imported. */
    data object Importing : Phase

    /** Trim stage for a file we own. */
    data class Trim(
        val file: File,
        val durationMs: Long,
        val amplitudes: List<Float>,
        val initialName: String,
    ) : Phase
}
