/*
 * Builds the settings screen: a scrolling list of grouped rows under a collapsing large title,
 * plus at most one bottom sheet, chosen by a single activeSheet state. Preferences, permission
 * states, alarm capabilities, completions, auth state and the profile are all collected as
 * lifecycle-aware state. Values derived from them (the permission count, the premium badge, the
 * streak) drive how rows look and what they open. A row tap does one of three things: it sets
 * activeSheet, it launches a coroutine that writes a preference, or it passes the context to
 * helpers for email, links or the in-app review. The when block after the Scaffold composes the
 * chosen sheet, and each sheet's onDismiss clears activeSheet to remove it.
 */
package com.galveno.pushclock.ui.screens

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.galveno.pushclock.BuildConfig
import com.galveno.pushclock.R
import com.galveno.pushclock.backend.UserProfile
import com.galveno.pushclock.billing.SuperwallManager
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.AppIconOption
import com.galveno.pushclock.permissions.AlarmCapability
import com.galveno.pushclock.ui.components.ProfileAvatar
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.screens.settings.AccountSheet
import com.galveno.pushclock.ui.screens.settings.AlarmSettingsSheet
import com.galveno.pushclock.ui.screens.settings.AlarmTroubleshootingSheet
import com.galveno.pushclock.ui.screens.settings.AppIconPickerSheet
import com.galveno.pushclock.ui.screens.settings.launchInAppReview
import com.galveno.pushclock.ui.screens.settings.LANGUAGE_OPTIONS
import com.galveno.pushclock.ui.screens.settings.languageOptionForTag
import com.galveno.pushclock.ui.screens.settings.NotificationsSheet
import com.galveno.pushclock.ui.screens.settings.PermissionsSheet
import com.galveno.pushclock.ui.screens.settings.RecommendedSettingsSheet
import com.galveno.pushclock.ui.screens.settings.SettingsChevron
import com.galveno.pushclock.ui.screens.settings.SettingsNavRow
import com.galveno.pushclock.ui.screens.settings.SettingsRow
import com.galveno.pushclock.ui.screens.settings.SettingsRowDivider
import com.galveno.pushclock.ui.screens.settings.SettingsSection
import com.galveno.pushclock.ui.screens.settings.WidgetBackgroundPickerSheet
import com.galveno.pushclock.ui.screens.settings.sendFeedbackEmail
import com.galveno.pushclock.ui.screens.settings.openUrl
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.AppearancePreference
import com.galveno.pushclock.ui.theme.IOSSystemRed
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.widget.WidgetBackgroundOption
import com.galveno.pushclock.widget.WidgetBackgroundStore
import kotlinx.coroutines.launch

/**
 * Opened with openUrl from the Privacy Policy row in the Help & About section.
 */
private const val PRIVACY_URL = "https://www.alarmapp.example/privacy"
/**
 * Opened with openUrl from the Terms of Service row in the Help & About section.
 */
private const val TERMS_URL = "https://www.alarmapp.example/terms"
/**
 * The opt-in is needed because LargeTopAppBar and exitUntilCollapsedScrollBehavior are
 * experimental Material3 APIs. onOpenProfile defaults to a no-op, so a caller that leaves it out
 * gets a signed-in profile tap that does nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onOpenProfile: () -> Unit = {}) {
    // Every store, service and preference flow below is read from c.
    val c = rememberContainer()
    val prefs = c.appPrefs
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // observe app preferences
    val appearanceTag by prefs.appearance.collectAsStateWithLifecycle(initialValue = "system")
    // languageTag is passed through orEmpty() before lookup, so a null from the flow is handled
    // the same as the initial value.
    val languageTag by prefs.language.collectAsStateWithLifecycle(initialValue = "")

    // observe permission + alarm-capability state. Refresh on every
    // lifecycle resume.
    val permissionStates = c.permissionsStatusStore.states.collectAsStateWithLifecycle()
    // The refresh runs on each ON_RESUME, not only the first one. This picks up permissions
    // granted or revoked in system settings while the app was in the background.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        c.permissionsStatusStore.refresh()
    }
    // Counts only entries that are critical and not granted. For example, two denied critical
    // permissions plus one denied non-critical permission give 2. That number turns the
    // Permissions title red and produces the "2 to fix" label.
    val missingCritical = permissionStates.value.count {
        it.key.isCritical && !it.value.isGranted
    }
    val alarmCaps by c.permissionsStatusStore.alarmCapabilities.collectAsStateWithLifecycle()
    // If NOTIFICATIONS has no entry in the capability map, the Elvis fallback makes this false, so
    // the Notifications row stays normal-coloured and opens the notifications sheet.
    val notificationsBlocked = alarmCaps[AlarmCapability.NOTIFICATIONS]
        ?.let { !it.isGranted } ?: false
    // Any missing permission, critical or not: drives whether the row is tappable.
    val anyMissing = permissionStates.value.any { !it.value.isGranted }

    // completions is collected so that a change recomposes the screen and re-keys the streak
    // below.
    val completions by c.completionStore.completions.collectAsStateWithLifecycle()
    // currentStreak() is re-run only when the completions value changes, not on every
    // recomposition. The result is passed only to the app icon picker sheet.
    val currentStreak = remember(completions) { c.completionStore.currentStreak() }

    // shared active sheet state. `null` means no sheet; setting
    // a case opens the matching sheet.
    var activeSheet by remember { mutableStateOf<SettingsSheet?>(null) }
    // refresh inputs whenever a sheet opens or closes so previews
    // (app icon, widget background) reflect what the user just picked.
    val appIcon = remember(activeSheet) { AppIconOption.current(context) }
    // Keyed on activeSheet, so both the app icon and the widget background are re-read whenever a
    // sheet opens or closes, which includes closing the picker that changed them.
    val widgetBackground = remember(activeSheet) { WidgetBackgroundStore.read(context) }

    // Profile card: observe auth + my profile, and refresh the profile
    // whenever the auth state changes.
    val isAuthenticated by c.accountService.isAuthenticated.collectAsStateWithLifecycle()
    // myProfile may be null, for example before the first refresh. ProfileCardRow handles null by
    // falling back to a placeholder title and no avatar URL.
    val myProfile by c.profileService.myProfile.collectAsStateWithLifecycle()
    // Premium eyebrow on the profile row.
    val isEntitled by prefs.entitled.collectAsStateWithLifecycle(initialValue = false)
    // A flow on the billing manager object that is read directly, not through c.
    val isSuperwallActive by SuperwallManager.isActive.collectAsStateWithLifecycle(initialValue = false)
    val isReferralUnlocked by prefs.referralUnlocked.collectAsStateWithLifecycle(initialValue = false)
    // The badge shows if any one of the three sources reports access. For example, a referral
    // unlock alone is enough even when entitled is false.
    val showPremiumBadge = isEntitled || isSuperwallActive || isReferralUnlocked
    // Runs once on first composition, then again each time isAuthenticated flips. The previous
    // refresh coroutine is cancelled whenever the key changes.
    LaunchedEffect(isAuthenticated) { c.profileService.refreshMyProfile() }

    val appearance = AppearancePreference.from(appearanceTag)

    // large-title scroll-collapse. The LargeTopAppBar title
    // collapses to an inline bar as the user scrolls.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = { Text(tr("Settings")) },
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = AppTheme.current.background,
                    scrolledContainerColor = AppTheme.current.background,
                ),
                scrollBehavior = scrollBehavior,
            )
        },
        containerColor = AppTheme.current.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = padding.calculateTopPadding() + 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Profile entry — opens the profile when signed in, or
            // the account sheet when signed out. Avatar/name from myProfile.
            if (c.accountService.isAvailable) {
                // A null groupTitle renders the profile card as its own untitled group at the top.
                // The whole section is skipped when accountService.isAvailable is false.
                SettingsSection(groupTitle = null) {
                    ProfileCardRow(
                        isAuthenticated = isAuthenticated,
                        profile = myProfile,
                        showPremium = showPremiumBadge,
                        onClick = {
                            if (isAuthenticated) onOpenProfile()
                            else activeSheet = SettingsSheet.ACCOUNT
                        },
                    )
                }
            }

            // The order of rows here is the order on screen. Each pair of rows is separated by
            // SettingsRowDivider.
            SettingsSection(groupTitle = tr("General")) {
                // appIcon comes from the activeSheet-keyed remember, so the thumbnail updates
                // after the picker sheet closes.
                AppIconRow(option = appIcon, onClick = { activeSheet = SettingsSheet.APP_ICON })
                SettingsRowDivider()
                WidgetBackgroundRow(
                    option = widgetBackground,
                    onClick = { activeSheet = SettingsSheet.WIDGET_BACKGROUND },
                )
                SettingsRowDivider()
                // The options list is built from AppearancePreference.entries in declaration
                // order. The index passed to onSelect therefore matches that entry's position in
                // entries.
                PickerRow(
                    icon = Icons.Filled.Contrast,
                    title = tr("Appearance"),
                    value = tr(appearance.label),
                    options = AppearancePreference.entries.map { tr(it.label) },
                    onSelect = { idx ->
                        scope.launch {
                            // applyAppearance is called in a coroutine from the remembered scope,
                            // so if it suspends, the click handler returns without waiting. The
                            // label updates once prefs.appearance emits the new tag.
                            applyAppearance(prefs, idx)
                        }
                    },
                )
                SettingsRowDivider()
                // Resolves the stored tag to a LANGUAGE_OPTIONS entry, whose flag and translated
                // name become the row's current value.
                val idxLang = languageOptionForTag(languageTag.orEmpty())
                PickerRow(
                    icon = Icons.Filled.Language,
                    title = tr("Language"),
                    value = "${idxLang.flag} ${tr(idxLang.displayName)}",
                    options = LANGUAGE_OPTIONS.map { "${it.flag} ${tr(it.displayName)}" },
                    onSelect = { idx ->
                        val tag = LANGUAGE_OPTIONS[idx].tag
                        scope.launch {
                            // Writes the language in the remembered coroutine scope. The row text
                            // then follows prefs.language.
                            applyLanguageSetting(prefs, tag)
                        }
                    },
                )
                SettingsRowDivider()
                // No onClick is passed, so this row only displays the build's version name.
                SettingsRow(
                    icon = Icons.Filled.Info,
                    title = tr("Version"),
                    trailing = { Text(BuildConfig.VERSION_NAME) },
                )
            }

            SettingsSection(groupTitle = tr("Alarm")) {
                SettingsNavRow(
                    icon = Icons.Filled.Tune,
                    title = tr("Alarm Settings"),
                    onClick = { activeSheet = SettingsSheet.ALARM_SETTINGS },
                )
                SettingsRowDivider()
                // When notificationsBlocked is true, the title is red and the tap opens the
                // permissions sheet instead of the notifications sheet, so the user is sent where
                // access can be granted.
                SettingsNavRow(
                    icon = Icons.Filled.Notifications,
                    title = tr("Notifications"),
                    titleColor = if (notificationsBlocked) IOSSystemRed else MaterialTheme.colorScheme.onSurface,
                    onClick = {
                        activeSheet = if (notificationsBlocked) SettingsSheet.PERMISSIONS
                            else SettingsSheet.NOTIFICATIONS
                    },
                )
                SettingsRowDivider()
                // The title colour and the tap behaviour use different tests. If only non-critical
                // permissions are denied, missingCritical is 0: the title is normal and the label
                // reads "All set", but anyMissing is true, so the row is still tappable and shows
                // a chevron.
                SettingsRow(
                    icon = Icons.Filled.VerifiedUser,
                    title = tr("Permissions"),
                    titleColor = if (missingCritical > 0) IOSSystemRed else MaterialTheme.colorScheme.onSurface,
                    onClick = if (anyMissing) {
                        { activeSheet = SettingsSheet.PERMISSIONS }
                    } else null,
                    trailing = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                        ) {
                            // Shows "All set" when no critical permission is missing. Otherwise it
                            // shows the count followed by the translated "to fix", in red.
                            Text(
                                text = if (missingCritical == 0) tr("All set")
                                       else "$missingCritical ${tr("to fix")}",
                                style = AppType.body,
                                color = if (missingCritical > 0) IOSSystemRed
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The chevron appears only when the row has an onClick, so it signals
                            // whether the row can be tapped.
                            if (anyMissing) SettingsChevron()
                        }
                    },
                )
                SettingsRowDivider()
                SettingsNavRow(
                    icon = Icons.Filled.Build,
                    title = tr("Alarm Troubleshooting"),
                    onClick = { activeSheet = SettingsSheet.TROUBLESHOOTING },
                )
                SettingsRowDivider()
                SettingsNavRow(
                    icon = Icons.Filled.Checklist,
                    title = tr("Recommended Alarm Settings"),
                    onClick = { activeSheet = SettingsSheet.RECOMMENDED },
                )
            }

            SettingsSection(groupTitle = tr("Help & About")) {
                // In-app review needs an Activity. If LocalContext is not one, the safe cast
                // yields null and the tap does nothing.
                SettingsNavRow(
                    icon = Icons.Filled.Star,
                    title = tr("Leave a Review"),
                    onClick = {
                        (context as? Activity)?.let { activity -> launchInAppReview(activity) }
                    },
                )
                SettingsRowDivider()
                // The subject and body are literal strings, not passed through tr, so they stay
                // the same in every app language.
                SettingsNavRow(
                    icon = Icons.Filled.Lightbulb,
                    title = tr("Request a feature"),
                    onClick = {
                        sendFeedbackEmail(
                            context = context,
                            subject = "AlarmApp - Feature Request",
                            body = "I'd love it if AlarmApp could...\n\nThis would be useful because...",
                        )
                    },
                )
                SettingsRowDivider()
                // Uses the same helper as the feature request row, with a support subject and an
                // opening prompt for the body.
                SettingsNavRow(
                    icon = Icons.Filled.Email,
                    title = tr("Contact Support"),
                    onClick = {
                        sendFeedbackEmail(
                            context = context,
                            subject = "AlarmApp - Support Request",
                            body = "Please describe the issue you're seeing:",
                        )
                    },
                )
                SettingsRowDivider()
                // openUrl receives the composition's context and the file-level constant.
                SettingsNavRow(
                    icon = Icons.Filled.Lock,
                    title = tr("Privacy Policy"),
                    onClick = { openUrl(context, PRIVACY_URL) },
                )
                SettingsRowDivider()
                SettingsNavRow(
                    icon = Icons.Filled.Description,
                    title = tr("Terms of Service"),
                    onClick = { openUrl(context, TERMS_URL) },
                )
            }

            // Each social row passes a drawable logo and a literal, untranslated name, with a
            // lambda that opens the profile link.
            SettingsSection(groupTitle = tr("Follow Us")) {
                SocialRow(R.drawable.logo_instagram, "Instagram") {
                    openUrl(context, "https://www.instagram.com/alarmapp/")
                }
                SettingsRowDivider()
                SocialRow(R.drawable.logo_tiktok, "TikTok") {
                    openUrl(context, "https://www.tiktok.com/@alarmapp")
                }
            }

            // Shown under the same isAvailable check as the profile card. This second entry opens
            // the account sheet whether or not the user is signed in.
            if (c.accountService.isAvailable) {
                SettingsSection(groupTitle = tr("Account")) {
                    SettingsNavRow(
                        icon = Icons.Filled.AccountCircle,
                        title = tr("Manage Account"),
                        onClick = { activeSheet = SettingsSheet.ACCOUNT },
                    )
                }
            }
        }
    }

    // BottomSheet dispatcher. Clearing activeSheet unmounts the sheet.
    when (activeSheet) {
        // Composed after the Scaffold, so the chosen sheet is drawn over the list. Only one branch
        // can match, so at most one sheet is composed.
        SettingsSheet.PERMISSIONS ->
            PermissionsSheet(onDismiss = { activeSheet = null })
        SettingsSheet.NOTIFICATIONS ->
            NotificationsSheet(onDismiss = { activeSheet = null })
        SettingsSheet.RECOMMENDED ->
            RecommendedSettingsSheet(onDismiss = { activeSheet = null })
        SettingsSheet.TROUBLESHOOTING ->
            AlarmTroubleshootingSheet(onDismiss = { activeSheet = null })
        // The only sheet that gets screen data: the streak derived from completions.
        SettingsSheet.APP_ICON ->
            AppIconPickerSheet(currentStreak = currentStreak, onDismiss = { activeSheet = null })
        SettingsSheet.WIDGET_BACKGROUND ->
            WidgetBackgroundPickerSheet(onDismiss = { activeSheet = null })
        SettingsSheet.ALARM_SETTINGS ->
            AlarmSettingsSheet(onDismiss = { activeSheet = null })
        SettingsSheet.ACCOUNT ->
            AccountSheet(onDismiss = { activeSheet = null })
        // With no sheet selected, nothing extra is composed.
        null -> Unit
    }
}

// MARK: - Profile card
//
// Row with avatar + display name. Tapping opens profile
// detail (signed in) or account sheet (signed out).
@Composable
private fun ProfileCardRow(
    isAuthenticated: Boolean,
    profile: UserProfile?,
    showPremium: Boolean,
    onClick: () -> Unit,
) {
    // Trims the name and treats an empty result as null. For example, "  " becomes null, so a
    // signed-in user with a blank name sees "Add Your Name" and initials computed from null.
    val displayName = profile?.displayName?.trim()?.takeIf { it.isNotEmpty() }
    // Signed-out always wins: "Sign In" is shown even if a profile with a name is still loaded.
    val title = when {
        !isAuthenticated -> tr("Sign In")
        displayName != null -> displayName
        else -> tr("Add Your Name")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Initials are passed only when signed in, but avatarUrl comes from the profile either
        // way. A signed-out state with a profile still present can therefore show its image.
        ProfileAvatar(
            initials = if (isAuthenticated) UserProfile.initials(displayName) else null,
            avatarUrl = profile?.avatarUrl,
            size = 56.dp,
        )
        // weight(1f) lets the text column take the leftover width, which pushes the chevron to the
        // trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Premium eyebrow above the name: gold badge icon + "Premium".
            // Only rendered when showPremium is set.
            if (showPremium) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                ) {
                    // The icon is decorative (null description). The "Premium" text next to it
                    // carries the meaning.
                    Icon(
                        imageVector = Icons.Filled.WorkspacePremium,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AppTheme.current.goldBright,
                    )
                    Text(
                        text = tr("Premium"),
                        style = AppType.label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The title is limited to one line and ends with an ellipsis, so a long display name
            // cannot grow the card.
            Text(
                text = title,
                style = AppType.heading,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        SettingsChevron()
    }
}

// MARK: - Widget background
// trailing thumbnail + chevron. Tapping fires onClick.
@Composable
private fun WidgetBackgroundRow(option: WidgetBackgroundOption, onClick: () -> Unit) {
    // Same row layout as AppIconRow, except the thumbnail comes from option.art with 8dp corners
    // and is cropped.
    SettingsRow(
        icon = Icons.Filled.Widgets,
        title = tr("Widget Background"),
        onClick = onClick,
        trailing = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                // ContentScale.Crop fills the 28dp square with the artwork. The clip and a
                // 10%-black border share one 8dp shape, so the outline follows the rounded
                // corners.
                androidx.compose.foundation.Image(
                    painter = painterResource(option.art),
                    contentDescription = tr(option.displayName),
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(
                            width = 1.dp,
                            color = Color.Black.copy(alpha = 0.10f),
                            shape = RoundedCornerShape(8.dp),
                        ),
                    contentScale = ContentScale.Crop,
                )
                SettingsChevron()
            }
        },
    )
}

// MARK: - App icon
//
// trailing thumbnail + chevron. Tapping fires onClick.
@Composable
private fun AppIconRow(option: AppIconOption, onClick: () -> Unit) {
    // The caller passes the option read in SettingsScreen's activeSheet-keyed remember, so this
    // row shows the icon chosen at the last sheet change.
    SettingsRow(
        icon = Icons.Filled.Apps,
        title = tr("App Icon"),
        onClick = onClick,
        trailing = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                // The order of modifiers matters: clip comes first, so both the black background
                // behind the preview and the border stay inside the 6dp rounded square.
                // Transparent parts of the preview show black.
                androidx.compose.foundation.Image(
                    painter = painterResource(option.previewRes),
                    contentDescription = tr(option.displayName),
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.Black)
                        .border(
                            width = 1.dp,
                            color = Color.Black.copy(alpha = 0.10f),
                            shape = RoundedCornerShape(6.dp),
                        ),
                )
                SettingsChevron()
            }
        },
    )
}

// MARK: - Dropdown picker
//
// Tap row to open a popup menu rendered by Material's `DropdownMenu`. Selecting
// an item fires onSelect with its index.
@Composable
private fun PickerRow(
    icon: ImageVector,
    title: String,
    value: String,
    options: List<String>,
    onSelect: (Int) -> Unit,
) {
    // Each PickerRow instance keeps its own expanded flag, so the Appearance and Language menus
    // open independently.
    var expanded by remember { mutableStateOf(false) }
    SettingsRow(
        icon = icon,
        title = title,
        onClick = { expanded = true },
        trailing = {
            // The Box anchors the dropdown menu to the picker value.
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                ) {
                    Text(value, style = AppType.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    SettingsChevron()
                }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // Each item closes the menu before calling onSelect, so the menu is already
                    // dismissed when the caller's coroutine launches. The index passed is the
                    // label's position in options.
                    options.forEachIndexed { idx, label ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                expanded = false
                                onSelect(idx)
                            },
                        )
                    }
                }
            }
        },
    )
}

// MARK: - Social row
//
// The logo drawables are rendered as they are, without tinting.
@Composable
private fun SocialRow(@DrawableRes logoRes: Int, title: String, onClick: () -> Unit) {
    // Built by hand instead of with SettingsRow, so the logo is drawn as an Image instead of a
    // tinted vector icon. heightIn keeps the row at least 52dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // contentDescription is null because the title text beside the logo already names the
        // service.
        Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(logoRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }
        // weight(1f) makes the title take the remaining width, which keeps the chevron at the
        // trailing edge. Long titles are cut to one line.
        Text(
            text = title,
            style = AppType.body,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        SettingsChevron()
    }
}
