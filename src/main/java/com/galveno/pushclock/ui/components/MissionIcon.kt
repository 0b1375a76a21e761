/*
 * Draws an icon at a fixed square size for a dismiss method, picking either a bundled image or a
 * vector icon depending on whether the method supplies a custom icon.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.galveno.pushclock.models.DismissMethod
import com.galveno.pushclock.ui.theme.getThemedAccent

/**
 * Renders the icon for a [DismissMethod]: the bundled custom icon when one exists, falling back
 * to the Material icon tinted with [fallbackTint].
 */
@Composable
fun MissionIcon(
    method: DismissMethod,
    size: Dp,
    modifier: Modifier = Modifier,
    fallbackTint: Color = getThemedAccent(method)
) {
    // Read once into a local so that the null check and the painterResource call see the same
    // value, which lets the smart cast apply.
    val customIcon = method.customIcon
    if (customIcon != null) {
        // The custom image is drawn untinted, so fallbackTint has no effect here, and Fit scales
        // it so it stays whole inside the square.
        Image(
            painter = painterResource(customIcon),
            contentDescription = null,
            modifier = modifier.size(size),
            contentScale = ContentScale.Fit
        )
    } else {
        // Both branches pass a null contentDescription, so accessibility services treat the icon
        // as decorative.
        Icon(
            imageVector = method.icon,
            contentDescription = null,
            modifier = modifier.size(size),
            tint = fallbackTint
        )
    }
}
