/*
 * Encodes a picked image into avatar JPEG bytes on the IO dispatcher, then updates Compose state
 * on the caller's context. It clears the preparing flag and sets either a translated error message
 * or the pending image bytes.
 */
package com.galveno.pushclock.ui.screens.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.galveno.pushclock.i18n.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun preparePhoto(
    context: Context,
    uri: Uri,
    isPreparingPhoto: MutableState<Boolean>,
    errorText: MutableState<String>,
    pendingImageBytes: MutableState<ByteArray?>,
) {
    val bytes = withContext(Dispatchers.IO) {
        encodeAvatarJpeg(context, uri)
    }
    // Cleared once encoding returns, before either branch below runs.
    isPreparingPhoto.value = false
    if (bytes == null) {
        errorText.value = tr(context, "That photo couldn't be used. Try a different one.")
    } else {
        pendingImageBytes.value = bytes
    }
}
