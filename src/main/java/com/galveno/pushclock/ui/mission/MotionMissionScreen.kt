/*
 * Runs a motion-count alarm mission: a MotionPeakDetector built from the mission's tuning
 * publishes a rep count, which is collected, capped at target and shown as a large number plus an
 * animated progress bar. The sensor's lifetime follows composition through a DisposableEffect
 * keyed on the same mission as the remembered detector. A LaunchedEffect keyed on the capped count
 * stops the detector and calls onComplete once the target is reached. If the detector reports any
 * availability other than OK, the counter area is replaced by the mission's unavailable texts, and
 * the optional skip button stays overlaid at the bottom either way.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.motion.MotionPeakDetector
import com.galveno.pushclock.ui.components.LottieAnimationBox
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim

/** 进度条填充渐变（青→紫→粉），固定配色，不跟主题。 */
private val progressGradient = Brush.horizontalGradient(
    listOf(Color(0xFF4CD9FF), Color(0xFF8C59FF), Color(0xFFFF4D99)),
)

/**
 * 体感类闹钟任务（摇晃手机 / 跳跃）：
 * 居中 Lottie + 大字计数 + 胶囊进度条。进度满 [target] 次即通关。
 *
 * 同一屏承接摇晃与跳跃，靠 [MotionMission] 参数（heading/lottieRes/tuning/unavailableTitle/unavailableBody）区分；
 * 本屏自带顶栏 [MissionHeader]。离开屏幕（[DisposableEffect]）即停传感器。
 */
@Composable
fun MotionMissionScreen(
    mission: MotionMission,
    target: Int,
    onComplete: () -> Unit,
    /** 非 null 时在底部显示跳过按钮。 */
    onSkip: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on mission, so a different mission gets a fresh detector with its own tuning; the
    // DisposableEffect below uses the same key, so the old detector is stopped and the new one
    // started together.
    val detector = remember(mission) { MotionPeakDetector(context, mission.tuning) }
    // Collection runs only while the lifecycle is at least STARTED, so reps that arrive while the
    // screen is hidden show up as the latest value when collection resumes.
    val rawCount by detector.reps.collectAsStateWithLifecycle()
    // 封顶显示，计数不超过 target。
    val count = rawCount.coerceAtMost(target)

    // 进入组合即启动传感器，离开时停止。
    DisposableEffect(mission) {
        detector.start()
        onDispose { detector.stop() }
    }

    // 达标即停检测并回调。
    LaunchedEffect(count) {
        // Reruns whenever the capped count changes; with target 10 it fires when count reaches 10.
        // Because count is capped, later reps leave the key unchanged and the effect does not run
        // again. With target 0, the first count of 0 already satisfies the check, so the mission
        // completes on first composition.
        if (count >= target) {
            detector.stop()
            onComplete()
        }
    }

    // Any availability value other than OK selects the unavailable branch, not just one particular
    // failure value.
    val unsupported = detector.availability != MotionPeakDetector.Availability.OK
    // The target > 0 guard avoids dividing by zero. For example, count 5 of target 20 gives 0.25,
    // which the animation eases toward instead of jumping.
    val fraction by animateFloatAsState(
        targetValue = if (target > 0) (count.toFloat() / target).coerceIn(0f, 1f) else 0f,
        label = "motionProgress",
    )
    val bg = MaterialTheme.colorScheme.background
    val fg = MaterialTheme.colorScheme.onBackground
    // Box 外壳：底部跳过按钮叠在内容之上、对齐底部。
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
    ) {
        // Fills the Box so that each branch column below can use weight(1f) to take the height
        // left after the header and the heading text.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 顶栏
            MissionHeader(color = fg)

            // 任务标题
            Text(
                text = tr(mission.heading),
                color = fg.copy(alpha = 0.55f),
                style = AppType.label,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.4.sp,
                modifier = Modifier.padding(top = 24.dp),
            )

            if (unsupported) {
                // 传感器不可用：直接告知无法完成本任务。
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The title and body come from the mission, so shake and jump each show their
                    // own unavailable texts.
                    Text(
                        text = tr(mission.unavailableTitle),
                        color = fg,
                        style = AppType.heading,
                    )
                    Text(
                        text = tr(mission.unavailableBody),
                        color = fg.copy(alpha = 0.7f),
                        style = AppType.subtext,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            } else {
                // weight(1f) 占满剩余高度，动画与计数在其中居中。
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LottieAnimationBox(mission.lottieRes, Modifier.size(300.dp))
                    // Bottom alignment plus 12dp bottom padding on the smaller "/target" text
                    // lifts it off the baseline edge next to the large count, so 5 and /20 read as
                    // one figure.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = count.toString(),
                            color = fg,
                            style = AppType.stat(72.sp, FontWeight.Black),
                        )
                        Text(
                            text = "/$target",
                            color = fg.copy(alpha = 0.55f),
                            style = AppType.stat(28.sp),
                            modifier = Modifier.padding(bottom = 12.dp),
                        )
                    }
                    // 胶囊进度条
                    Box(
                        modifier = Modifier
                            .padding(top = 24.dp)
                            .width(280.dp)
                            .height(30.dp)
                            .clip(AppShapes.card)
                            .background(fg.copy(alpha = 0.12f)),
                    ) {
                        // The fill is the fraction of the 280dp track, so 0.25 gives 70dp. It is
                        // clipped with the same card shape so its ends match the track's rounded
                        // ends.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(fraction)
                                .clip(AppShapes.card)
                                .background(progressGradient),
                        )
                    }
                }
            }
        }

        // 跳过按钮：仅在 onSkip 非 null 时显示。
        if (onSkip != null) {
            // Drawn after the Column inside the Box, so it sits above the content, aligned
            // bottom-centre with 24dp outer padding. The background comes after the padding, so it
            // covers only the button's inner area.
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp)
                    .background(Scrim.onMediaLight, RoundedCornerShape(8.dp)),
            ) { Text(tr("Skip"), color = Color.White) }
        }
    }
}
