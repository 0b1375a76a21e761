/*
 * Lets the user edit their own display name and avatar, with both read from and written back
 * through the profile service's myProfile state. On entry the screen refreshes that state once. A
 * picked photo is decoded, cropped and JPEG-encoded off the main thread, and the bytes are held in
 * memory. Saving uploads those bytes if any, then writes the name and avatar URL together, then
 * navigates back. The name field, the pending bytes and the busy flags feed a single canSave value
 * that gates the bottom Save button.
 */
package com.galveno.pushclock.ui.screens.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.backend.ProfileService
import com.galveno.pushclock.backend.UserProfile
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.dismissKeyboardOnTap
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.rememberKeyboardDismisser
import com.galveno.pushclock.ui.components.ProfileAvatar
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.pressable
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Profile settings: view and edit my own display name and avatar, backed by
// profileService.myProfile (null == no profile loaded).

@Composable
fun ProfileScreen(onBack: () -> Unit) {
    val container = rememberContainer()
    val profileService = container.profileService
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val dismissKeyboard = rememberKeyboardDismisser()
    val haptics = rememberHapticPerformer()

    // Collected so that hasChanges and the avatar shown always compare against the latest saved
    // profile, including the one the refresh below brings in.
    val myProfile by profileService.myProfile.collectAsStateWithLifecycle()

    // Re-fetch on entry and adopt the fresh saved name unless the user typed
    // something while the fetch was in flight; typing always wins.
    var name by rememberSaveable { mutableStateOf(profileService.myProfile.value?.displayName ?: "") }
    // Runs once when the screen enters composition. The name is snapshotted before the fetch and
    // compared afterwards, so any edit during the fetch is kept. Example: with the field at "Ann"
    // and the server returning "Anna", an untouched field becomes "Anna". If the user typed "Bo"
    // meanwhile, "Bo" stays. An empty fresh name never overwrites the field.
    LaunchedEffect(Unit) {
        val typedBeforeRefresh = name
        profileService.refreshMyProfile()
        val fresh = profileService.myProfile.value?.displayName ?: ""
        if (name == typedBeforeRefresh && fresh.isNotEmpty()) {
            name = fresh
        }
    }
    // The encoded JPEG held until save uploads it.
    var pendingImageData by remember { mutableStateOf<ByteArray?>(null) }
    // True while a picked photo is being encoded; canSave is false during that time, so a save
    // cannot run before the new bytes are ready.
    var isPreparingAvatar by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Trimming happens before both the comparison and the upload. For example, "  Ann " against a
    // saved "Ann" counts as no change.
    val trimmedName = name.trim()
    val hasChanges = pendingImageData != null || trimmedName != (myProfile?.displayName ?: "")
    // Save needs a non-blank name, a real change (new photo or different name), and no save or
    // encoding in progress.
    val canSave = trimmedName.isNotEmpty() && hasChanges && !isSaving && !isPreparingAvatar

    // A null uri means the picker was dismissed, and nothing changes. The encoded result is
    // assigned back in the composition scope after the Default-dispatcher work finishes, so the
    // state writes happen outside the background block.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        isPreparingAvatar = true
        errorMessage = null
        scope.launch {
            val encoded = withContext(Dispatchers.Default) { encodeAvatarJpeg(context, uri) }
            if (encoded != null) pendingImageData = encoded else errorMessage = "Couldn't read that photo."
            isPreparingAvatar = false
        }
    }

    // canSave is the value captured at the last composition, while isSaving is read live. A second
    // tap that arrives before recomposition disables the button therefore still returns here.
    fun save() {
        if (!canSave || isSaving) return
        dismissKeyboard()
        isSaving = true
        errorMessage = null
        scope.launch {
            try {
                // The existing avatar URL is kept unless a new photo is pending. The upload must
                // finish before upsertProfile so the profile stores the new URL. If the upload
                // throws, the upsert never runs.
                var avatarUrl = profileService.myProfile.value?.avatarUrl
                pendingImageData?.let { data -> avatarUrl = profileService.uploadAvatar(data) }
                profileService.upsertProfile(displayName = trimmedName, avatarUrl = avatarUrl)
                haptics(Haptics.success)
                onBack()
            } catch (e: Exception) {
                // Cancellation (for example, the scope ending when the screen leaves composition)
                // is rethrown instead of being shown as an error.
                if (e is CancellationException) throw e
                haptics(Haptics.error)
                errorMessage = tr(context, "Something went wrong. Try again in a moment.")
            } finally {
                // Runs on success, failure and cancellation alike, so the button never stays stuck
                // in the "Saving…" state.
                isSaving = false
            }
        }
    }

    Scaffold(
        containerColor = AppTheme.current.background,
        topBar = {
            TopAppBar(
                title = { Text(tr("Profile")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppTheme.current.background),
            )
        },
        bottomBar = {
            // Save sits in a fixed full-width bottom bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(AppTheme.current.background)
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            ) {
                // The label switches while saving. The enabled state comes from canSave, so the
                // button is disabled during a save as well as when there is nothing to save.
                ThreeDButton(
                    text = if (isSaving) tr("Saving…") else tr("Save"),
                    onClick = { save() },
                    modifier = Modifier.fillMaxWidth(),
                    variant = ThreeDButtonVariant.Ink,
                    enabled = canSave,
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .dismissKeyboardOnTap()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.lg, vertical = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Receives the trimmed typed name, so the initials fallback updates live as the user
            // types, before anything is saved.
            AvatarPicker(
                displayName = trimmedName,
                avatarUrl = myProfile?.avatarUrl,
                pendingImageData = pendingImageData,
                isPreparing = isPreparingAvatar,
                onPick = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            )

            // Caps the stored name at 30 characters. Pasting a longer text keeps only its first
            // 30.
            NameSection(name = name, onChange = { name = it.take(30) })

            errorMessage?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.fillMaxWidth(),
                    style = AppType.subtext,
                    color = AppTheme.current.danger,
                )
            }
        }
    }
}

// The current picture (or a preview of the pending pick) with an edit tag; tapping opens the picker.
@Composable
private fun AvatarPicker(
    displayName: String,
    avatarUrl: String?,
    pendingImageData: ByteArray?,
    isPreparing: Boolean,
    onPick: () -> Unit,
) {
    // Theme colours are read once here for the overlay and the edit tag below.
    val t = AppTheme.current
    Column(
        modifier = Modifier.pressable(onClick = onPick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Box children draw in order, so the dimming overlay covers the avatar and the edit tag is
        // drawn above both.
        Box {
            ProfileAvatar(
                initials = UserProfile.initials(displayName),
                avatarUrl = avatarUrl,
                size = 120.dp,
                pendingImageData = pendingImageData,
            )
            // Matches the 120dp avatar size and circle shape, so it dims exactly the picture while
            // encoding runs.
            if (isPreparing) {
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .background(Color.Black.copy(alpha = 0.35f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White)
                }
            }
            // Edit affordance: a small tag on the rim.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(34.dp)
                    .background(t.ink, CircleShape)
                    .border(3.dp, t.background, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = t.inkLabel,
                )
            }
        }
        Text(text = tr("Change Photo"), style = AppType.headline)
    }
}

// Display name: the card already is the field, so there's no inner control pill;
// the hint below explains where the name shows up.
@Composable
private fun NameSection(name: String, onChange: (String) -> Unit) {
    // A separate dismisser from the screen's, used only by the keyboard's Done action.
    val dismissKeyboard = rememberKeyboardDismisser()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsSection(title = tr("Name")) {
            // Placeholder overlay: a muted prompt shown while the field is empty.
            Box(modifier = Modifier.fillMaxWidth().padding(Spacing.lg)) {
                // Drawn before the text field inside the same Box, so the field sits on top. The
                // prompt disappears as soon as one character is entered.
                if (name.isEmpty()) {
                    Text(text = tr("Your name"), style = AppType.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                BasicTextField(
                    value = name,
                    onValueChange = onChange,
                    textStyle = AppType.body.copy(color = MaterialTheme.colorScheme.onSurface),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { dismissKeyboard() }),
                    modifier = Modifier.fillMaxWidth(),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                )
            }
        }
        Text(
            text = tr("This is the name your squad sees on the feed."),
            style = AppType.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = Spacing.xs),
        )
    }
}

// Decode a picked image, crop it to a centered square, then JPEG-encode stepping
// the quality down until the result fits [limit] bytes.
private fun encodeAvatarJpeg(
    context: android.content.Context,
    uri: android.net.Uri,
    edge: Int = 512,
    limit: Int = 900_000,
): ByteArray? {
    // A decode failure returns null, which the caller turns into the "Couldn't read that photo."
    // message.
    val square = decodeSquare(context, uri, edge) ?: return null
    return try {
        // Qualities are tried from highest to lowest, and the first encoding within the limit
        // wins. Example: if quality 80 yields 1,100,000 bytes and quality 60 yields 700,000, the
        // quality-60 bytes are returned.
        for (quality in intArrayOf(80, 60, 40, 25, 15)) {
            val out = java.io.ByteArrayOutputStream()
            square.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val data = out.toByteArray()
            if (data.size <= limit) return data
            // At the last quality the bytes are returned even if they still exceed the limit.
            if (quality == 15) return data // best effort at the lowest quality
        }
        null
    } finally {
        // Runs after every return, because the JPEG bytes are already copied out and the square
        // bitmap is no longer needed.
        square.recycle()
    }
}

// Software-allocated, center-cropped to a square, scaled down to [edge] px. Null
// when the URI can't be decoded.
private fun decodeSquare(context: android.content.Context, uri: android.net.Uri, edge: Int): Bitmap? = runCatching {
    // Software allocation keeps the pixels in ordinary memory for the cropping, scaling and
    // compressing that follow. Any exception in this block becomes null through runCatching.
    val source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, _, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.isMutableRequired = false
    }
    // The square side is the shorter dimension, centred on the longer one. Example: for a
    // 4000×3000 image, side is 3000, the x offset is (4000−3000)/2 = 500 and the y offset is 0.
    val side = minOf(source.width, source.height)
    val cropped = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
    // createBitmap can return the source itself when the crop covers the whole image, so the
    // identity check avoids recycling a bitmap that is still in use.
    if (cropped !== source) source.recycle()
    // Only downscales. A 3000px square becomes 512×512, while a 300px square stays at 300px.
    val scaled = if (side > edge) Bitmap.createScaledBitmap(cropped, edge, edge, true) else cropped
    // Same identity check as above: the cropped bitmap is recycled only when scaling produced a
    // new one.
    if (scaled !== cropped) cropped.recycle()
    scaled
}.getOrNull()
