/*
 * Builds a developer screen that lists dismiss missions grouped by category, lets one be marked as
 * selected, and opens a full-screen preview of it. The selected id and the previewed id are
 * remembered state inside MissionTestingScreen. MissionSection rows report taps back through
 * onSelect, and the Launch row copies the selection into previewId, which draws the preview
 * overlay on top of the Scaffold. Two toggles write dev preferences in coroutines, and the screen
 * reads them back as lifecycle-aware state. devSectionIds picks the ids for each category section
 * and drops the meme ids, so those appear only in the Memes section.
 */
package com.galveno.pushclock.ui.dev

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethodCategory
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.screens.settings.SettingsRow
import com.galveno.pushclock.ui.screens.settings.SettingsRowDivider
import com.galveno.pushclock.ui.screens.settings.SettingsSection
import com.galveno.pushclock.ui.screens.settings.SettingsToggleRow

import kotlinx.coroutines.launch

// Meme missions get their own section and are left out of the
// category sections.
private val MEME_METHOD_IDS = listOf("67", "tonguetwister", "meme")

/**
 * Dev-only mission testing hub. Each mission is selectable; one Launch
 * button opens a full-screen preview seeded with the selected mission.
 */
@Composable
fun MissionTestingScreen(onBack: () -> Unit) {
  val container = rememberContainer()
  val scope     = rememberCoroutineScope()
  val prefs     = container.appPrefs

  // The same behavior object is passed to the Scaffold's nestedScroll and to LargeTopAppBar, so
  // the large title collapses as the column scrolls; giving them separate instances would stop the
  // bar from reacting.
  val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

  // The initial values are used until each preference flow first emits, so the first frame can
  // briefly show the skip button on and the overlay off whatever is stored.
  val devSkip by prefs.devShowSkipButton.collectAsStateWithLifecycle(initialValue = true)
  val jointOverlay by prefs.devShowJointConfidence.collectAsStateWithLifecycle(initialValue = false)

  // Default selection + which mission (if any) the preview is showing.
  var selected by remember { mutableStateOf("pushups") }
  // Null means no preview is open; any non-null id makes the overlay below render. Both values use
  // plain remember, so they reset to "pushups" and null when the composition is recreated.
  var previewId by remember { mutableStateOf<String?>(null) }

  // Wrapping everything in a Box lets the preview Surface, declared after the Scaffold, stack on
  // top of it and cover the whole screen.
  Box(modifier = Modifier.fillMaxSize()) {
    Scaffold(
      modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
      topBar = {
        LargeTopAppBar(
          title = {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
              Text(
                tr("Mission Testing"),
                style = MaterialTheme.typography.titleLarge
              )
              val cs = MaterialTheme.colorScheme
              // A small pill badge beside the title, drawn with onSurface as the fill and surface
              // as the text colour so it reads inverted against the bar.
              Box(
                Modifier
                  .background(cs.onSurface, CircleShape)
                  .padding(start = 8.dp, end = 10.dp, top = 3.dp, bottom = 3.dp)
              ) { Text("j", color = cs.surface, style = MaterialTheme.typography.labelSmall) }
            }
          },
          navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back")) }
          },
          scrollBehavior = scroll
        )
      }
    ) { padding ->
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(padding)
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
      ) {
        // ── Launch ────────────────────────────────────
        SettingsSection("Launch") {
          // Launch copies whatever is selected at tap time; changing the selection later does not
          // affect an open preview.
          SettingsRow(
            icon = Icons.Filled.PlayArrow,
            title = "Launch Selected Mission",
            onClick = { previewId = selected }
          )
        }

        // ── Options ───────────────────────────────────
        // The dev skip kill-switch + the live joint-confidence overlay.
        SettingsSection("Options") {
          // The toggle does not hold its own state: checked only changes after the coroutine
          // stores the value and the preference flow emits it back.
          SettingsToggleRow(
            icon     = Icons.Filled.Sensors,
            title    = "Show Joint Confidence",
            checked  = jointOverlay,
            onChange = { on -> scope.launch { prefs.setDevShowJointConfidence(on) } }
          )
          // This is the same material3 Text as the imported one, written with its full name; the
          // bottom padding separates the note from the divider below.
          androidx.compose.material3.Text(
            text     = "Labels each joint with its raw BlazePose visibility. " +
              "Green \u2265 0.50 counts reps, amber is drawn only, red is a guess.",
            color    = MaterialTheme.colorScheme.onSurfaceVariant,
            style    = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
          )
          SettingsRowDivider()
          // Works like the joint-confidence toggle, with the stored preference flowing back into
          // devSkip.
          SettingsToggleRow(
            icon     = Icons.Filled.SkipNext,
            title    = "Show DEV \u00b7 Skip Button",
            checked  = devSkip,
            onChange = { on -> scope.launch { prefs.setDevShowSkipButton(on) } }
          )
        }

        // ── Movement ──────────────────────────────────
        MissionSection(
          "Movement",
          devSectionIds(DismissMethodCategory.MOVEMENT),
          selected
        ) { selected = it }

        // ── Photo ─────────────────────────────────────
        MissionSection(
          tr("Photo"),
          devSectionIds(DismissMethodCategory.PHOTO),
          selected
        ) { selected = it }

        // ── Mental ────────────────────────────────────
        MissionSection(
          tr("Mental"),
          devSectionIds(DismissMethodCategory.MENTAL),
          selected
        ) { selected = it }

        // ── Memes ─────────────────────────────────────
        MissionSection("Memes", MEME_METHOD_IDS, selected) { selected = it }
      }
    }

    // Full-screen mission preview, seeded with the launched mission.
    previewId?.let { id ->
      Surface(
        modifier = Modifier.fillMaxSize(),
        color    = MaterialTheme.colorScheme.background
      ) {
        // Children of this Box are drawn in order, so the close button declared after
        // MissionPreview sits above the challenge content.
        Box(modifier = Modifier.fillMaxSize()) {
          // Both this callback and the close button clear previewId, so either one removes the
          // overlay and returns to the list.
          MissionPreview(methodId = id, onClose = { previewId = null })
          // Close affordance — sits above the challenge content.
          IconButton(
            onClick  = { previewId = null },
            modifier = Modifier
              .align(Alignment.TopStart)
              .safeDrawingPadding()
              .padding(8.dp)
          ) { Icon(Icons.Filled.Close, contentDescription = tr("Close")) }
        }
      }
    }
  }
}

/**
 * Keeps the order of DismissMethods.all. For example, if a meme id had the MOVEMENT category, the
 * category filter would keep it and filterNot would then drop it, leaving it only in the Memes
 * section.
 */
private fun devSectionIds(category: DismissMethodCategory): List<String> =
  DismissMethods.all
    .filter { it.category == category }
    .map { it.id }
    .filterNot { it in MEME_METHOD_IDS }

@Composable
private fun MissionSection(
  title: String,
  methodIds: List<String>,
  selected: String,
  onSelect: (String) -> Unit
) {
  // Dividers go only between rows: three ids give two dividers, and an empty list gives a section
  // with no rows.
  SettingsSection(title) {
    methodIds.forEachIndexed { index, id ->
      if (index > 0) SettingsRowDivider()
      // Each id is resolved again here to get its icon and label, including the hard-coded meme
      // ids.
      val m = DismissMethods.byId(id)
      SettingsRow(
        icon    = m.icon,
        title   = tr(m.label),
        onClick = { onSelect(id) },
        trailing = {
          if (selected == id) {
            // The check mark is drawn only on the row whose id equals selected; tapping another
            // row moves it there by updating the state in the parent.
            Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
          }
        }
      )
    }
  }
}
