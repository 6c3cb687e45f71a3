package com.altalin.ui.tour

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Rect

/**
 * Drives the guided tour as Compose state: the step showing, and the on-screen bounds of the
 * spotlight targets that screens register with [coachMarkTarget].
 */
class CoachMarkController {

    private var steps: List<CoachMarkStep> = emptyList()
    private var onFinished: () -> Unit = {}
    private val targets = mutableStateMapOf<String, Rect>()

    var stepIndex by mutableIntStateOf(0)
        private set

    /** The step showing, or null while no tour runs. */
    var currentStep by mutableStateOf<CoachMarkStep?>(null)
        private set

    val stepCount: Int get() = steps.size

    val isActive: Boolean get() = currentStep != null

    val isLastStep: Boolean get() = stepIndex == steps.lastIndex

    fun start(steps: List<CoachMarkStep>, onFinished: () -> Unit) {
        if (steps.isEmpty()) return
        this.steps = steps
        this.onFinished = onFinished
        stepIndex = 0
        currentStep = steps.first()
    }

    /** Moves to the next step; past the last one the tour ends as finished. */
    fun next() {
        if (currentStep == null) return
        if (stepIndex < steps.lastIndex) {
            stepIndex++
            currentStep = steps[stepIndex]
        } else {
            finish()
        }
    }

    /** Ends the tour at once; it counts as finished. */
    fun skip() {
        if (currentStep == null) return
        finish()
    }

    fun registerTarget(id: String, bounds: Rect) {
        targets[id] = bounds
    }

    fun unregisterTarget(id: String) {
        targets.remove(id)
    }

    /** Bounds (in root coordinates) of the target registered under [id], if it is on screen. */
    fun targetBounds(id: String): Rect? = targets[id]

    private fun finish() {
        currentStep = null
        steps = emptyList()
        stepIndex = 0
        onFinished()
    }
}

/** The app's tour controller; provided by AltaLinApp. There is no default. */
val LocalCoachMarkController: ProvidableCompositionLocal<CoachMarkController> =
    staticCompositionLocalOf<CoachMarkController> {
        error("LocalCoachMarkController not provided — CoachMarkController must be provided above any coachMarkTarget")
    }
