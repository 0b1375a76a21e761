/*
 * Composable functions that each call one screen or control of the custom sound import, record and
 * trim flow, passing every parameter through in declared order with no state, defaults or logic of
 * their own, so any behaviour and call order come only from the called composables.
 */
package com.galveno.pushclock.ui.sounds

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.galveno.pushclock.data.AlarmSound
import com.galveno.pushclock.data.CustomSoundStore
import java.io.File

// Restart helpers: each one re-runs its screen with the same arguments.

@Composable
fun customSoundFlowRestart(store: CustomSoundStore, onSaved: (AlarmSound) -> Unit, onDismiss: () -> Unit) { CustomSoundFlow(store,
    onSaved,
    onDismiss
) }

/**
 * The error dialog receives only the dismiss callback, so no error detail is passed through.
 */
@Composable
fun importErrorDialogRestart(onDismiss: () -> Unit) { ImportErrorDialog(onDismiss) }

@Composable
fun importingScreenRestart(onCancel: () -> Unit) { ImportingScreen(onCancel) }

/**
 * The recorded callback delivers a File, a Long and a List<Float>, the same types
 * trimScreenRestart takes after its store.
 */
@Composable
fun recordScreenRestart(onRecorded: (File, Long, List<Float>) -> Unit, onBack: () -> Unit) { RecordScreen(onRecorded,
    onBack
) }

@Composable
fun sourceTileRestart(content: @Composable (() -> Unit), label: String, onClick: () -> Unit, modifier: Modifier) { SourceTile(content,
    label,
    onClick,
    modifier
) }

/**
 * Both position arguments are Dp values, while changes come back as a Float.
 */
@Composable
fun trimHandleRestart(fraction: Dp, limit: Dp, onChange: (Float) -> Unit) { TrimHandle(fraction,
    limit,
    onChange
) }

/**
 * The store and callbacks are the same types customSoundFlowRestart takes.
 */
@Composable
fun trimScreenRestart(store: CustomSoundStore, file: File, durationMs: Long, amplitudes: List<Float>, title: String, onSaved: (AlarmSound) -> Unit, onDismiss: () -> Unit) { TrimScreen(store,
    file,
    durationMs,
    amplitudes,
    title,
    onSaved,
    onDismiss
) }

/**
 * The start and end bounds are passed in and reported back through onRangeChange as Long values,
 * so the caller holds the range.
 */
@Composable
fun waveformTrimmerRestart(amplitudes: List<Float>, durationMs: Long, startMs: Long, endMs: Long, onRangeChange: (Long, Long) -> Unit, modifier: Modifier) { WaveformTrimmer(amplitudes,
    durationMs,
    startMs,
    endMs,
    onRangeChange,
    modifier
) }
