/*
 * Runs the drawing mission: a spinner picks a prompt, then the user sketches it with finger drags
 * on a white canvas and submits the sketch for checking. DrawingMissionScreen holds the chosen
 * prompt and swaps the spinner for DrawingCanvasPhase once one is set. DrawingCanvasPhase keeps
 * finished strokes in a state list and the stroke in progress in one reused Path, and redraws both
 * whenever a counter changes. On Submit, rasterize repaints the finished strokes onto a white
 * bitmap of the canvas's pixel size, and PhotoVerifiers.drawing judges that bitmap against the
 * prompt text. A pass calls onComplete, and a failure or error shows a retry message and
 * re-enables Submit.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import android.graphics.Paint

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.brandMental
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.verification.PhotoVerificationOutcome
import com.galveno.pushclock.verification.PhotoVerifiers

import kotlinx.coroutines.launch

/**
 * Width in pixels, shared by the on-screen stroke style and the rasterizer's Paint, so the
 * submitted bitmap shows lines as thick as the screen does.
 */
private const val PEN_WIDTH = 14f

/** Eraser = white pen painted over the white canvas. */
private val ERASER_COLOR = Color.White

/** One prompt of the drawing mission: [text] is shown through tr and sent to the verifier. */
internal data class DrawingPrompt(val id: String, val text: String)

/**
 * Pool the spinner picks from. Each text is run through tr for display but sent untranslated to
 * the verifier, so the English text doubles as the translation key.
 */
private val DRAWING_PROMPTS = listOf(
    DrawingPrompt("smiling_sun", "A smiling yellow sun"),
    DrawingPrompt("red_apple", "A red apple"),
    DrawingPrompt("green_tree", "A green tree"),
    DrawingPrompt("purple_flower", "A purple flower"),
    DrawingPrompt("yellow_banana", "A yellow banana"),
    DrawingPrompt("blue_whale", "A blue whale"),
    DrawingPrompt("black_cat", "A black cat"),
    DrawingPrompt("white_cloud", "A fluffy white cloud"),
    DrawingPrompt("green_frog", "A green frog"),
    DrawingPrompt("red_car_blue_wheels", "A red car with blue wheels"),
    DrawingPrompt("yellow_house_red_roof", "A yellow house with a red roof"),
    DrawingPrompt("blue_fish_orange_fins", "A blue fish with orange fins"),
    DrawingPrompt("brown_dog_red_collar", "A brown dog with a red collar"),
    DrawingPrompt("rainbow_over_hills", "A rainbow over two green hills"),
    DrawingPrompt("stick_figure_waving", "A stick figure waving"),
    DrawingPrompt("smiley_face", "A big smiley face"),
    DrawingPrompt("star_in_sky", "A yellow star in a dark sky"),
    DrawingPrompt("ice_cream_cone", "A pink ice cream cone"),
    DrawingPrompt("slice_of_pizza", "A slice of pizza"),
    DrawingPrompt("cup_of_coffee", "A steaming cup of coffee"),
    DrawingPrompt("red_heart", "A red heart"),
    DrawingPrompt("crescent_moon", "A yellow crescent moon"),
    DrawingPrompt("sailboat_blue_water", "A sailboat on blue water"),
    DrawingPrompt("birthday_cake", "A birthday cake with candles"),
)

/**
 * Eight opaque pen colors, and the first (black) is the default pen. White stays out of this list
 * so the eraser gets its own swatch and selection style.
 */
private val PALETTE = listOf(
    Color(0xFF000000), Color(0xFFE63333), Color(0xFFF78C2E), Color(0xFFFAD32E),
    Color(0xFF40B359), Color(0xFF3373F2), Color(0xFF9959D9), Color(0xFF8C5C33),
)

/** Spin the wheel to pick a prompt, then draw it on a white canvas;
 *  the sketch is checked by PhotoVerifiers. */
@Composable
fun DrawingMissionScreen(onComplete: () -> Unit, onSkip: (() -> Unit)? = null) {
    // Null until the spinner's onStart fires. This state alone decides which phase is shown.
    var prompt by remember { mutableStateOf<DrawingPrompt?>(null) }
    // Copied into a local val so the null check can smart-cast, which a delegated var does not
    // allow.
    val chosen = prompt
    if (chosen == null) {
        MissionSpinner(
            items = DRAWING_PROMPTS,
            helperLabel = tr("DRAW THIS"),
            startButtonLabel = tr("Start Drawing  →"),
            onStart = { prompt = it },
            onSkip = onSkip,
            reelItem = DrawingMissionLambdas.promptTextLambda,
        )
    } else {
        DrawingCanvasPhase(promptText = chosen.text, onComplete = onComplete, onSkip = onSkip)
    }
}

/**
 * Holds all sketch and verification state for one prompt. Drag callbacks build the current Path,
 * drag end moves a copy into strokes, the Canvas paints both, and Submit rasterizes strokes only.
 */
@Composable
private fun DrawingCanvasPhase(promptText: String, onComplete: () -> Unit, onSkip: (() -> Unit)?) {
    val scope = rememberCoroutineScope()
    val strokes = remember { mutableStateListOf<Stroke>() }
    // A plain Path is not snapshot state, so changing it in place does not trigger a redraw by
    // itself; every mutation is followed by bump++.
    val current = remember { Path() }
    // The pen color is captured at drag start, so picking another swatch mid-stroke does not
    // recolor the line being drawn.
    val currentColor = remember { mutableStateOf(PALETTE[0]) }
    var penColor by remember { mutableStateOf(PALETTE[0]) }
    // Previous touch point, used as the control point for the next curve segment.
    var last by remember { mutableStateOf(Offset.Unspecified) }
    var bump by remember { mutableIntStateOf(0) } // invalidate trigger for in-progress stroke
    // Remembered so each frame reuses one Stroke style instead of allocating a new one.
    val strokeStyle = remember {
        androidx.compose.ui.graphics.drawscope.Stroke(width = PEN_WIDTH, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    var boxSize by remember { mutableStateOf(IntSize.Zero) }

    // Set while a check is running; it disables Submit and makes onClick return early, so only one
    // check is in flight at a time.
    var isVerifying by remember { mutableStateOf(false) }
    // Holds an untranslated reason string, which is passed through tr when shown.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val cs = MaterialTheme.colorScheme

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cs.background)
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MissionHeader(color = cs.onBackground)
        Spacer(Modifier.height(16.dp))
        // The template is translated first and then filled with the translated, upper-cased
        // prompt.
        Text(
            tr("DRAW: %s").format(tr(promptText).uppercase()),
            color = cs.onBackground, style = AppType.subtext,
            fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        )

        // weight(1f) gives the canvas all the height left between the header and the controls
        // below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(AppShapes.card)
                .background(Color.White) // the drawing canvas itself stays white in both themes
                .pointerInput(Unit) {
                    // pointerInput(Unit) never restarts, but penColor and last are read through
                    // their State objects, so the handlers always see current values.
                    detectDragGestures(
                        onDragStart = { pos ->
                            currentColor.value = penColor
                            current.reset(); current.moveTo(pos.x, pos.y); current.lineTo(pos.x, pos.y)
                            last = pos; bump++
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            val pos = change.position
                            val mid = (last + pos) / 2f
                            current.quadraticTo(last.x, last.y, mid.x, mid.y)
                            last = pos; bump++
                        },
                        onDragEnd = {
                            strokes.add(Stroke(currentColor.value, Path().also { it.addPath(current) }))
                            current.reset(); bump++
                        },
                    )
                },
        ) {
            // Records the canvas size in pixels. The canvas fills the Box that receives the
            // touches, so pointer positions and bitmap pixels share one coordinate space.
            Canvas(modifier = Modifier.fillMaxSize().onSizeChanged { boxSize = it }) {
                // Reading bump subscribes this draw block to it, so each bump++ repaints the
                // in-progress Path, which Compose cannot observe directly.
                @Suppress("UNUSED_EXPRESSION") bump
                strokes.forEach { s -> drawPath(s.path, color = s.color, style = strokeStyle) }
                // Drawn last so the live stroke appears above finished strokes, in the color
                // captured when it started.
                if (!current.isEmpty) drawPath(current, color = currentColor.value, style = strokeStyle)
            }
        }

        // Shown after a failed or errored check and cleared when Submit starts a new one.
        errorMessage?.let {
            Text(
                String.format(tr("Try again: %@"), tr(it)),
                color = AppTheme.current.danger, style = AppType.caption,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (c in PALETTE) {
                // A swatch counts as selected when it equals penColor. While the eraser is active,
                // no palette swatch is selected.
                val sel = c == penColor
                Box(
                    modifier = Modifier.size(30.dp).clip(CircleShape).background(c)
                        .border(
                            width = if (sel) 3.dp else 1.dp,
                            color = cs.onBackground.copy(alpha = if (sel) 0.9f else 0.3f),
                            shape = CircleShape,
                        )
                        .pressable { penColor = c },
                )
            }
            // Eraser = white pencil. When selected it gets a brand-colored border.
            val eraserSelected = penColor == ERASER_COLOR
            // The white swatch would vanish against a light background with a faint border, so its
            // selected state uses the brand color instead of onBackground.
            Box(
                modifier = Modifier.size(30.dp).clip(CircleShape).background(ERASER_COLOR)
                    .border(
                        width = if (eraserSelected) 3.dp else 1.dp,
                        color = if (eraserSelected) brandMental else cs.onBackground.copy(alpha = 0.3f),
                        shape = CircleShape,
                    )
                    .pressable { penColor = ERASER_COLOR },
            )
            // Empty weighted box that pushes Undo and Clear to the row's end.
            Box(Modifier.weight(1f))
            Icon(
                Icons.AutoMirrored.Filled.Undo, contentDescription = "Undo",
                tint = cs.onBackground,
                modifier = Modifier.size(28.dp).pressable {
                    // Removes the most recent finished stroke and does nothing when none exist. A
                    // stroke still being dragged is not affected.
                    strokes.removeLastOrNull(); bump++
                },
            )
            val clearDesc = tr("Clear") // resolve outside the non-@Composable pressable lambda
            Icon(
                Icons.Filled.Delete, contentDescription = clearDesc,
                tint = cs.onBackground,
                modifier = Modifier.size(28.dp).pressable {
                    // Resets the in-progress Path as well, so a stroke being drawn during Clear
                    // disappears too.
                    strokes.clear(); current.reset(); bump++
                },
            )
        }

        // Guards come first. A blank canvas, a check already running, or an unmeasured canvas
        // (size still zero) all return without doing anything. The bitmap is built synchronously
        // from a snapshot copy of strokes before the coroutine starts, so later edits do not
        // change what is checked.
        ThreeDButton(
            text = tr(if (isVerifying) "Checking…" else "Submit"),
            onClick = {
                if (strokes.isEmpty() || isVerifying) return@ThreeDButton
                if (boxSize == IntSize.Zero) return@ThreeDButton
                isVerifying = true
                errorMessage = null
                val bmp = rasterize(strokes.toList(), boxSize)
                scope.launch {
                    // Runs in the composition's scope, which is cancelled if this screen leaves
                    // composition. On a pass, isVerifying stays true, so Submit stays disabled
                    // until onComplete moves away.
                    when (val result = PhotoVerifiers.drawing(bmp, promptText)) {
                        is PhotoVerificationOutcome.Passed -> onComplete()
                        is PhotoVerificationOutcome.Failed -> {
                            // A blank reason from the verifier falls back to a generic message, so
                            // the retry line never shows an empty reason.
                            errorMessage = result.reason.ifBlank { "couldn't recognize it" }
                            isVerifying = false
                        }
                        is PhotoVerificationOutcome.Error -> {
                            errorMessage = result.message
                            isVerifying = false
                        }
                    }
                }
            },
            modifier = Modifier.padding(top = 12.dp),
            variant = ThreeDButtonVariant.Tint(color = brandMental),
            enabled = !isVerifying,
        )

        // Dev skip button, shown only when a skip callback is given. Faint, tucked below Submit.
        if (onSkip != null) {
            TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
                Text("Skip (dev)", color = cs.onBackground.copy(alpha = 0.7f))
            }
        }
    }
}

/** Render the drawn strokes onto a white bitmap at the canvas's size, matching what's on screen. */
private fun rasterize(strokes: List<Stroke>, size: IntSize): Bitmap {
    // Each side is raised to at least 1 because Bitmap.createBitmap rejects a zero width or
    // height.
    val bmp = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    // The white fill matches the on-screen canvas, so eraser strokes, which are also white, blend
    // into the background here too.
    c.drawColor(android.graphics.Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = PEN_WIDTH
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    strokes.forEach { s ->
        paint.color = android.graphics.Color.argb(255, (s.color.red * 255).toInt(), (s.color.green * 255).toInt(), (s.color.blue * 255).toInt())
        // Strokes are painted in list order, so later strokes, including eraser strokes, cover
        // earlier ones just as on screen.
        c.drawPath(s.path.asAndroidPath(), paint)
    }
    return bmp
}
