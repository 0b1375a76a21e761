/*
 * Draws a round avatar. The theme's ink colour fills the circle, with initials on it, or a person
 * icon when initials are null, and a photo is cropped over both when one is available. A pending
 * byte array, decoded once for each array instance, takes precedence over the URL. Bytes that
 * cannot be decoded fall back to the URL image.
 */
package com.galveno.pushclock.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.galveno.pushclock.ui.theme.AppTheme

@Composable
fun ProfileAvatar(
    initials: String?,
    avatarUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    pendingImageData: ByteArray? = null,
) {
    val c = AppTheme.current
    // decodeByteArray returns null for unreadable data, so such bytes behave like having no
    // pending image.
    val decoded = remember(pendingImageData) {
        pendingImageData?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(c.ink),
        contentAlignment = Alignment.Center,
    ) {
        // Only null shows the icon, at half the size; an empty string shows blank text. Text is
        // 38% of the size, so a 40 dp avatar uses 15.2 sp.
        when (initials) {
            null -> Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(size * 0.5f),
                tint = c.inkLabel,
            )
            else -> Text(
                text = initials,
                color = c.inkLabel,
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The photo is drawn last, so it fully covers the initials or the icon beneath it.
        if (decoded != null) {
            Image(
                bitmap = decoded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (avatarUrl != null) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
