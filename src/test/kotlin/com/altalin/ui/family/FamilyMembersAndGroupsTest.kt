/*
 * Drives the Family tab of the launched app through its groups, members, profile editing, manual
 * sync, feedback and the paywall. Each UI action is checked against the app device's database or
 * services. Tests seed state directly before opening the tab, mostly through named, which sets the
 * display name and returns the default group's id, and through TestDevice.member. The class sets
 * the relay URL property before any test runs and clears it after all of them. Feature flags are
 * refreshed on the IO dispatcher while this thread turns the main looper.
 */
package com.altalin.ui.family

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkManager
import com.altalin.BuildConfig
import com.altalin.R
import com.altalin.data.billing.PlayBillingGateway
import com.altalin.data.repository.FeatureFlagsImpl
import com.altalin.data.repository.GroupRepositoryImpl
import com.altalin.domain.billing.PurchaseUpdate
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.TestDevice
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Family tab's own jobs on the started app: groups and members, the profile, sync, feedback. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FamilyMembersAndGroupsTest {
    @get:Rule val app = LaunchedApp()

    private val ana = TestDevice.app()
    /**
     * Looked up by provider name from the app device each time it is read.
     */
    private val groups: GroupRepositoryImpl get() = ana.get("groupRepositoryImplProvider")

    @After
    fun offTheRelay() = TestDevice.stopAll()

    /**
     * Sets the name first, then returns the default group's id; the !! fails the test if there is
     * none.
     */
    private fun named(name: String): Long = runBlocking {
        ana.peers.setSelfDisplayName(name)
        ana.db.groupDao().getDefaultGroupId()!!
    }

    @Test
    fun groupsListTheirMembersWithPresence() {
        val family = named("Ana")
        val now = Instant.now()
        runBlocking {
            val cousins = groups.createGroup("Cousins")
            // Last-seen times chosen to hit each presence label: now, two hours ago, three days
            // ago, and null for never connected.
            ana.member("Ben", family, now)
            ana.member("Cleo", family, now.minus(Duration.ofHours(2)))
            ana.member("Dan", cousins, now.minus(Duration.ofDays(3)))
            ana.member("Eve", cousins, null)
        }
        app.openFamilyTab()
        val twoMembers = app.plural(R.plurals.family_group_member_count, 2)
        app.waitForRow("Ana", app.string(R.string.family_self_you_label))
        // Each group holds two members, so one count string serves both rows; Family Circle is the
        // default group here.
        app.waitForRow("Family Circle", twoMembers)
        app.waitForRow("Ben", app.string(R.string.presence_active_now))
        app.waitForRow("Cleo", app.string(R.string.presence_away))
        app.waitForRow("Cousins", twoMembers)
        app.waitForRow("Dan", app.string(R.string.presence_last_seen, app.plural(R.plurals.days_ago, 3)))
        app.waitForRow("Eve", app.string(R.string.presence_never_connected))
        // A group's header folds its members away.
        app.tap("Cousins")
        // Folding Cousins must hide its members while Family Circle's members stay visible.
        app.waitUntilGone("Eve")
        assertFalse(app.shows("Dan"))
        app.waitFor("Ben")
    }

    @Test
    fun aLongPressRemovesAMemberAfterAsking() {
        val family = named("Ana")
        val ben = runBlocking { ana.member("Ben", family, Instant.now()) }
        // Read before removal: afterwards the peer row is gone, and only the removal record can be
        // matched against this fingerprint.
        val fingerprint = runBlocking { ana.db.peerDao().getById(ben)!!.publicKeyFingerprint!! }
        app.openFamilyTab()
        // The long press goes through the semantics action on the row that tappable finds.
        app.tappable("Ben").performSemanticsAction(SemanticsActions.OnLongClick)
        app.waitFor(app.string(R.string.family_remove_member_title, "Ben"))
        app.tap(app.string(R.string.action_remove))
        app.waitUntilGone("Ben")
        assertNull(runBlocking { ana.db.peerDao().getById(ben) })
        // Removal deletes the peer row and also records the fingerprint as removed.
        assertTrue(runBlocking { ana.db.removedPeerDao().contains(fingerprint) })
    }

    @Test
    fun aGroupIsCreatedRenamedAndLeft() {
        named("Ana")
        app.openFamilyTab()
        app.tap(app.string(R.string.groups_create_fab))
        app.waitFor(app.string(R.string.groups_create_dialog_label))
        app.compose.onNode(hasSetTextAction()).performTextReplacement("Cousins")
        app.tap(app.string(R.string.groups_create_dialog_confirm))
        app.waitFor("Cousins")

        fun openMenuOf(group: String) {
            // The menu button is matched as a clickable node with this fixed glyph text whose
            // parent carries the group's name.
            app.compose.onNode(hasText("\uE5D4") and hasClickAction() and hasParent(hasText(group)))
                .performSemanticsAction(SemanticsActions.OnClick)
        }
        openMenuOf("Cousins")
        app.tap(app.string(R.string.groups_rename_action))
        app.compose.onNode(hasSetTextAction()).performTextReplacement("Cousins & co")
        app.tap(app.string(R.string.action_save))
        app.waitFor("Cousins & co")

        openMenuOf("Cousins & co")
        app.tap(app.string(R.string.groups_leave_action))
        app.waitFor(app.string(R.string.groups_leave_confirm_title, "Cousins & co"))
        app.tap(app.string(R.string.groups_leave_confirm_button))
        app.waitUntilGone("Cousins & co")
        runBlocking {
            // Leaving deletes the group locally and records the device's own fingerprint as a
            // member removal; only the default group remains.
            assertEquals(listOf("Family Circle"), ana.db.groupDao().getAll().map { it.name })
            assertEquals(ana.fingerprint, ana.db.groupMemberRemovalDao().getAll().single().fingerprint)
        }
    }

    @Test
    fun withoutFreeGroupsTheUnpaidPurchaseLeavesThePaywall() {
        named("Ana")
        // Remote config says more groups are not free (the server's value stands as the default here).
        val flags: FeatureFlagsImpl = ana.get("featureFlagsImplProvider")
        // Refreshed once now and again after the defaults are set, so isMultiGroupFree is read
        // with the false default in place.
        refreshFlags(flags)
        val defaults = Firebase.remoteConfig.setDefaultsAsync(mapOf(FeatureFlagsImpl.KEY_MULTI_GROUP_FREE to false))
        // setDefaultsAsync completes only while the main looper is turned.
        turnMainLooperUntil { defaults.isComplete }
        refreshFlags(flags)
        assertEquals(false, flags.isMultiGroupFree.value)

        app.openFamilyTab()
        val gateway: PlayBillingGateway = ana.get("playBillingGatewayProvider")
        // Collection starts before the purchase tap, so the update that tap produces is the first
        // one taken.
        val answer = CoroutineScope(Dispatchers.IO).async { gateway.purchaseUpdates.first() }
        app.tap(app.string(R.string.groups_create_fab))
        app.waitFor(app.string(R.string.groups_paywall_body))
        app.tap(app.string(R.string.groups_paywall_purchase_button))
        app.compose.waitUntil(30_000) { answer.isCompleted }
        val update = runBlocking { answer.await() }
        // The message carries the update, so a failure shows what arrived instead of Failed.
        assertTrue("$update", update is PurchaseUpdate.Failed)
        // Still unpaid: the next try meets the paywall again, and no group was made.
        app.tap(app.string(R.string.groups_create_fab))
        app.waitFor(app.string(R.string.groups_paywall_body))
        // Only the default group exists, so the failed purchase created none.
        assertEquals(1, runBlocking { ana.db.groupDao().getAll().size })
    }

    /** Firebase answers on the main thread: the refresh runs elsewhere while the main looper turns. */
    private fun refreshFlags(flags: FeatureFlagsImpl) {
        // Running on IO leaves this thread free to turn the main looper until the refresh
        // completes.
        val refresh = CoroutineScope(Dispatchers.IO).async { flags.refresh() }
        turnMainLooperUntil { refresh.isCompleted }
    }

    private fun turnMainLooperUntil(condition: () -> Boolean) {
        // Each pass runs queued main-looper work, then sleeps 20 ms, for up to 30 s; the final
        // assertion fails the test if the deadline came first.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun theOwnProfileGetsANewNameAndMascot() {
        named("Ana")
        app.openFamilyTab()
        app.waitFor("Ana")
        app.tap(app.string(R.string.account_edit_profile_title))
        app.waitFor(app.string(R.string.profile_title))
        app.compose.onNode(hasSetTextAction()).performTextReplacement("Anna")
        // The mascot is picked by its content description, built from the avatar id coral.
        app.compose.onNode(hasContentDescription(app.string(R.string.profile_avatar_content_description, "coral")))
            .performClick()
        app.tap(app.string(R.string.action_save))
        app.waitFor("Anna")
        runBlocking {
            assertEquals("Anna", ana.peers.selfDisplayName())
            // Both the new name and the avatar id must be stored, not just shown.
            assertEquals("coral", ana.peers.selfAvatarId())
        }
    }

    @Test
    fun checkingForNewPhotosStartsASyncNow() {
        named("Ana")
        val workManager = WorkManager.getInstance(app.compose.activity)
        // Ids of work under the unique name; the set difference from before the tap shows a new
        // request, even when older ones exist.
        fun manualSyncs() = workManager.getWorkInfosForUniqueWork("altalin_manual_sync").get().map { it.id }.toSet()
        val before = manualSyncs()
        app.openFamilyTab()
        app.tap(app.string(R.string.family_check_photos_label))
        app.waitFor(app.string(R.string.snackbar_checking_for_photos))
        assertTrue("no new manual sync", (manualSyncs() - before).isNotEmpty())
    }

    @Test
    fun feedbackGoesToTheEmailAppAndTheFooterOpensTheDebugScreen() {
        named("Ana")
        app.openFamilyTab()
        app.tap(app.string(R.string.account_send_feedback_title))
        val shadow = shadowOf(app.compose.activity)
        // Drains all started activities; single then requires exactly one SENDTO intent among
        // them.
        val started = generateSequence { shadow.nextStartedActivity }.toList()
        val mail = started.single { it.action == Intent.ACTION_SENDTO }
        assertEquals("mailto:", mail.dataString)
        assertEquals(app.string(R.string.account_feedback_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // A debug build: the version footer leads to the debug screen.
        assertTrue(BuildConfig.DEBUG)
        app.tap(app.string(R.string.family_version_footer, BuildConfig.VERSION_NAME))
        app.waitFor("Export diagnostics report")
    }

    companion object {
        /** Nothing answers at the relay's address: these jobs need no relay. */
        @BeforeClass @JvmStatic
        fun noRelay() {
            // Set once per class before the app is launched, and cleared afterwards so later
            // classes see no override.
            System.setProperty("altalin.relay.url", "http://127.0.0.1:1")
        }

        @AfterClass @JvmStatic
        fun clearRelay() {
            System.clearProperty("altalin.relay.url")
        }
    }
}
