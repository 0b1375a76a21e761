/*
 * Builds a sign-in sheet that stacks a rounded app icon, a translated title, the account benefit
 * rows and the auth buttons in one centered column inside SheetScaffold. The one dismiss callback
 * serves two paths: SheetScaffold gets it to close the sheet, and a successful sign-in calls it
 * too, so the sheet closes the same way in both cases.
 */
package com.galveno.pushclock.ui.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.screens.settings.SheetScaffold
import com.galveno.pushclock.ui.theme.AppType

@Composable
fun AccountSignInSheet(onDismiss: () -> Unit) {
    SheetScaffold(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, so contentDescription is null; clip comes before background
            // so the black fill keeps the 22dp rounded corners.
            Image(
                painter = painterResource(R.drawable.app_icon_preview_blue),
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color.Black),
            )

            // Empty fixed-size Boxes serve as vertical spacers; their sizes (20, 24 and 28dp) set
            // the gaps between sections.
            Box(modifier = Modifier.size(20.dp))

            Text(
                text = tr("Sign in to your account"),
                color = MaterialTheme.colorScheme.onSurface,
                style = AppType.title,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            Box(modifier = Modifier.size(24.dp))

            AccountBenefitRows()

            Box(modifier = Modifier.size(28.dp))

            // A sign-in result is not checked here; any call to onSignedIn just closes the sheet.
            AccountAuthButtons(
                onSignedIn = { onDismiss() },
            )
        }
    }
}
