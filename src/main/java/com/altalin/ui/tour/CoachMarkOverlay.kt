/*
 * Renders the tour from CoachMarkController's state: with no current step nothing is composed;
 * otherwise a full-screen scrim, an optional cut-out and a bubble are drawn. The cut-out uses
 * bounds that coachMarkTarget reports through onGloballyPositioned, looked up by the step's id.
 * Because those bounds live in a snapshot state map, the spotlight appears or moves once the
 * target is laid out. Skip and Next call the controller directly, and the overlay recomposes when
 * currentStep changes.
 */
package com.altalin.ui.tour

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.altalin.R

/**
 * Gap between the target's bounds and the cut-out's edge; the cut-out's corner radius is twice
 * this value.
 */
private val SPOTLIGHT_PADDING = 8.dp
private val BUBBLE_GAP = 16.dp

/**
 * Draws the current tour step above the whole app: a dim scrim with a cut-out around the step's
 * registered target (a centred bubble when none is registered) and a bubble with the step's text,
 * its progress, Skip and Next. While a step shows, the scrim takes every touch.
 */
@Composable
fun CoachMarkOverlay(controller: CoachMarkController, modifier: Modifier = Modifier) {
    // Returning before any layout means no scrim and no blocked touches while no tour runs.
    val step = controller.currentStep ?: return
    val target = controller.targetBounds(step.id)
    val density = LocalDensity.current
    // BoxWithConstraints exposes the overlay's maximum height in pixels, which the bubble
    // placement below needs.
    BoxWithConstraints(
        modifier.pointerInput(Unit) { detectTapGestures { } },
    ) {
        val spotlightPx = with(density) { SPOTLIGHT_PADDING.toPx() }
        // Offscreen compositing makes BlendMode.Clear erase only this layer's dim fill, leaving a
        // see-through hole rather than clearing what lies beneath.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
        ) {
            drawRect(Color.Black.copy(alpha = 0.6f))
            // For example, with 8dp at density 2 (16px), a 100x40 target at (50,300) clears a
            // 132x72 rect from (34,284) with 32px corners.
            if (target != null) {
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = Offset(target.left - spotlightPx, target.top - spotlightPx),
                    size = Size(target.width + 2 * spotlightPx, target.height + 2 * spotlightPx),
                    cornerRadius = CornerRadius(spotlightPx * 2),
                    blendMode = BlendMode.Clear,
                )
            }
        }
        // The bubble goes on the side of the target with more room.
        val heightPx = constraints.maxHeight.toFloat()
        val bubbleModifier = when {
            target == null -> Modifier.align(Alignment.Center)
            // Example on a 2000px-tall overlay: a target centred at y=1500 is in the lower half,
            // so the bubble goes above it. If its top is 1400, the bottom padding is 2000-1400+16
            // = 616px converted to dp, plus the gap. A target centred at 400 instead gets the
            // bubble below its bottom edge plus padding and gap.
            target.center.y > heightPx / 2 -> Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = with(density) { (heightPx - target.top + spotlightPx).toDp() } + BUBBLE_GAP)
            else -> Modifier
                .align(Alignment.TopCenter)
                .padding(top = with(density) { (target.bottom + spotlightPx).toDp() } + BUBBLE_GAP)
        }
        // The horizontal padding keeps the bubble 24dp from the sides, and the card inside is
        // capped at 420dp.
        Box(bubbleModifier.padding(horizontal = 24.dp)) {
            CoachMarkBubble(controller, step)
        }
    }
}

/**
 * Shows the step's title and body, a progress line formatted from stepIndex + 1 and stepCount (the
 * first of four steps passes 1 and 4), and the buttons. On the last step, Next shows the got-it
 * label, and next() then finishes the tour.
 */
@Composable
private fun CoachMarkBubble(controller: CoachMarkController, step: CoachMarkStep) {
    Card(modifier = Modifier.widthIn(max = 420.dp)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(step.title, style = MaterialTheme.typography.titleMedium)
            Text(step.body, style = MaterialTheme.typography.bodyMedium)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.tour_step_progress, controller.stepIndex + 1, controller.stepCount),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.weight(1f))
                TextButton(onClick = controller::skip) { Text(stringResource(R.string.tour_skip)) }
                Button(onClick = controller::next) {
                    Text(stringResource(if (controller.isLastStep) R.string.action_got_it else R.string.tour_next))
                }
            }
        }
    }
}
