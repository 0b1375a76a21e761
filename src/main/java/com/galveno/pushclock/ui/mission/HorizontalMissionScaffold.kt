/*
 * Lays out a portrait screen for a mission done with the phone held sideways: a full-width camera
 * card on top and the leftover height below. The caller's counter, guidance and center slots sit
 * over the camera content, each wrapped in QuarterTurn so it reads upright when the phone is
 * turned sideways. The rotate hint fades in and out with needsRotation. A skip button appears only
 * when onSkip is given.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.camera.CameraCard
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim

/** 縦向き画面のまま横構えで行うミッション用のスキャフォールド。カメラカード上のスロットは90°回して描く。 */
@Composable
fun HorizontalMissionScaffold(
    cameraCardAspect: Float,
    needsRotation: Boolean,
    onSkip: (() -> Unit)?,
    cameraContent: @Composable BoxScope.() -> Unit,
    counterSlot: @Composable () -> Unit,
    guidanceSlot: (@Composable () -> Unit)? = null,
    centerSlot: (@Composable () -> Unit)? = null,
) {
    // statusBarsPadding keeps the card below the status bar, and the weighted Box below takes
    // whatever height the card leaves.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With full width fixed, aspectRatio sets height as width divided by cameraCardAspect:
        // 360dp wide at 0.75 gives 480dp tall.
        CameraCard(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(cameraCardAspect),
            shape = AppShapes.card,
        ) {
            // Drawn first, so the slots, hint and skip button added after it in this box stack on
            // top of the camera content.
            cameraContent()

            // counter/guidance/center は時計回りに90°回して表示する
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                // The counter is placed at the top-end corner before rotation is applied, so
                // padding is measured against the rotated frame QuarterTurn reports.
                QuarterTurn { counterSlot() }
            }
            // A null slot adds no Box at all.
            if (guidanceSlot != null) {
                Box(modifier = Modifier.align(Alignment.CenterStart).padding(16.dp)) {
                    QuarterTurn { guidanceSlot() }
                }
            }
            if (centerSlot != null) {
                Box(modifier = Modifier.align(Alignment.Center)) {
                    QuarterTurn { centerSlot() }
                }
            }

            // needsRotation の間だけ端末を回すよう促すヒントを出す
            Box(modifier = Modifier.align(Alignment.Center)) {
                // The box is always composed, and AnimatedVisibility decides whether the pill
                // shows.
                RotateScreenHint(visible = needsRotation)
            }

            // Unlike the slots, the skip button is not rotated.
            if (onSkip != null) {
                TextButton(
                    onClick = onSkip,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp)
                        .background(Scrim.onMediaSoft, RoundedCornerShape(8.dp)),
                    content = { Text(tr("Skip for now"), style = AppType.headline) },
                )
            }
        }

        // カメラ下の残り領域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // This pill is always shown here and does not depend on needsRotation.
            QuarterTurn { RotateScreenHintPill() }
        }
    }
}

/** 子を制約なしで測り、幅と高さを入れ替えた枠の中で中心を保ったまま時計回りに90°回す。 */
@Composable
fun QuarterTurn(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier.layout { measurable, _ ->
            val placeable = measurable.measure(Constraints())
            // Constraints() is unbounded, so the child keeps its natural size and this box can
            // exceed its parent. Example: a 200x50 child gives a 50x200 box, with x = (50-200)/2 =
            // -75 and y = (200-50)/2 = 75. This places the child's center at (25,100), the box's
            // center. Odd differences round toward zero by integer division.
            layout(placeable.height, placeable.width) {
                // 縦横が入れ替わるぶん中心がずれないよう配置を補正し、回転は中心基準の rotationZ で行う。
                placeable.placeRelativeWithLayer(
                    x = (placeable.height - placeable.width) / 2,
                    y = (placeable.width - placeable.height) / 2,
                ) {
                    // The default transform origin is the layer center, so the child turns in
                    // place about the point aligned above.
                    rotationZ = 90f
                }
            }
        },
    ) { content() }
}

@Composable
private fun RotateScreenHint(visible: Boolean) {
    // Fades over 250ms both in and out. When hidden, the pill leaves the layout.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(250)),
        exit = fadeOut(tween(250)),
    ) {
        RotateScreenHintPill()
    }
}

@Composable
private fun RotateScreenHintPill() {
    // Clipping before background makes the translucent fill follow the capsule shape, and padding
    // is applied inside it.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it carries the meaning.
        Icon(
            imageVector = Icons.Filled.ScreenRotation,
            contentDescription = null,
            tint = Color.White,
        )
        Text(
            text = tr("Turn your phone"),
            color = Color.White,
            style = AppType.headline,
        )
    }
}
