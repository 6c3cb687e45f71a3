package com.altalin.testing

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.altalin.MainActivity
import com.altalin.ui.onboarding.OnboardingStore
import com.altalin.ui.tour.AppTourStore
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The app launched as a phone launches it: the real application is already up (AppTestRunner),
 * then MainActivity starts from the manifest with [intent]. [onboarded] and [tourDone] stand for
 * an install that went through onboarding and the tour before. Use [compose] to read and drive
 * the screen.
 */
class LaunchedApp(
    onboarded: Boolean = true,
    tourDone: Boolean = true,
    intent: (Context) -> Intent = { Intent(it, MainActivity::class.java) },
) : TestRule {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private val startIntent = intent(context)

    val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(startIntent)) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        checkNotNull(activity)
    }

    private val chain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                if (onboarded) OnboardingStore(context).markComplete()
                if (tourDone) AppTourStore(context).markComplete()
                base.evaluate()
            }
        }
    }.around(compose).around { base, _ ->
        object : Statement() {
            override fun evaluate() {
                try {
                    base.evaluate()
                } finally {
                    // ActivityScenario follows its activity by the launch intent (filterEquals); MainActivity
                    // replaces or clears it (setIntent in onNewIntent, an invite's data), so it is put back for close.
                    runCatching { compose.activity.intent = startIntent }
                }
            }
        }
    }

    override fun apply(base: Statement, description: Description): Statement = chain.apply(base, description)
}
