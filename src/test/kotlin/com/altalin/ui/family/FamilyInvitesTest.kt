/*
 * Exercises invite links end to end on the launched app's Family tab. The first test creates a
 * link with a chosen lifetime, reads the text handed to the share sheet, shares it again from the
 * list and revokes it. The second test joins another device by opening that device's link, and the
 * third checks that a malformed link is refused. One RelayStandIn is started for the whole class
 * and stopped after all tests, while TestDevice.stopAll runs after each test. UI lookups use
 * string resources, and results are confirmed by reading each device's database and repositories
 * directly.
 */
package com.altalin.ui.family

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.platform.app.InstrumentationRegistry
import com.altalin.R
import com.altalin.pairing.InviteLinkCodec
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.TestDevice
import com.altalin.testing.startRelay
import com.altalin.testing.stopRelay
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.relay.RelayStandIn

/** Invite links from the Family tab: made, shared and revoked here; opened here to join another phone through the relay. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FamilyInvitesTest {
    @get:Rule val app = LaunchedApp()

    /**
     * The device behind the launched app; its database and repositories are read to confirm what
     * the UI did.
     */
    private val ana = TestDevice.app()

    @After
    fun offTheRelay() = TestDevice.stopAll()

    /** The text that the share sheet was handed, from the chooser the app started. */
    private fun sharedText(): String {
        // Drains every activity started so far; single fails the test unless exactly one of them
        // is a chooser.
        val chooser = generateSequence { shadowOf(app.compose.activity).nextStartedActivity }
            .single { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // A missing text extra fails here through the non-null assertion.
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun openLink(link: String) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
        app.compose.activity,
        Intent(Intent.ACTION_VIEW, Uri.parse(link)),
    )

    @Test
    fun anInviteLinkIsMadeSharedSharedAgainAndRevoked() {
        runBlocking { ana.peers.setSelfDisplayName("Ana") }
        app.openFamilyTab()
        app.tap(app.string(R.string.family_add_member_fab))
        app.tap(app.string(R.string.family_send_invite_title))
        app.waitFor(app.string(R.string.invite_create_title))
        // The radio buttons follow the listed lengths: 1 hour, 1 day, 1 week.
        assertTrue(app.shows(app.string(InviteTtl.ONE_WEEK.labelRes)))
        // Picks the radio button by the enum's ordinal, which only works while the dialog lists
        // lifetimes in InviteTtl order; OnClick is sent as a semantics action, not a touch.
        app.compose.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[InviteTtl.ONE_WEEK.ordinal]
            .performSemanticsAction(SemanticsActions.OnClick)
        // Taken before confirming, so a one-week expiry must fall at least seven days after this
        // instant.
        val before = Instant.now()
        app.tap(app.string(R.string.invite_create_confirm))

        app.waitFor(app.plural(R.plurals.family_active_invites_count, 1))
        val message = sharedText()
        // Splits at the first colon-space; the next assertion rebuilds the whole message from this
        // link to prove the split was right.
        val link = message.substringAfter(": ")
        assertEquals(app.string(R.string.invite_share_message, link), message)
        val payload = InviteLinkCodec.decode(link)
        assertEquals("Ana", payload.displayName)
        assertTrue(payload.publicKey.contentEquals(ana.identity.publicKey()))
        val expiresAt = runBlocking { ana.db.inviteDao().observeOpen().first() }.single().expiresAt
        assertTrue(expiresAt >= before.plus(Duration.ofDays(7)))

        app.tap(app.plural(R.plurals.family_active_invites_count, 1))
        app.waitFor(app.string(R.string.invite_list_title))
        // For an invite made a week ahead moments earlier, the row is expected to read 6 days
        // left.
        app.waitForRow(app.string(R.string.invite_list_item_default_label), app.string(R.string.invite_expiry_days, 6L))
        app.tap(app.string(R.string.action_share))
        // Sharing from the list must hand over the same message as the first share.
        assertEquals(message, sharedText())
        app.tap(app.string(R.string.invite_revoke))
        app.waitFor(app.string(R.string.snackbar_invite_revoked))
        app.waitUntilGone(app.plural(R.plurals.family_active_invites_count, 1))
        // Revoking must remove the invite from storage, not only from the screen.
        assertEquals(0, runBlocking { ana.invites.activeCount() })
    }

    @Test
    fun anOpenedInviteLinkNamesTheInviterAndJoinsThroughTheRelay() {
        runBlocking { ana.peers.setSelfDisplayName("Ana") }
        val ben = runBlocking { TestDevice.other("ben").start("Ben") }
        runBlocking {
            // Polls every 50 ms for up to 30 s until the relay sees both devices online, since the
            // join goes through it.
            withTimeout(30_000) { while (!relay.isOnline(ben.fingerprint) || !relay.isOnline(ana.fingerprint)) delay(50) }
        }
        val invite = runBlocking { ben.invites.createInvite(Duration.ofDays(1)) }
        // The invite is made on the other device and delivered to the running activity as a new
        // view intent, as a tapped link would be.
        openLink(InviteLinkCodec.encodeHttpsLink(ben.identity.publicKey(), invite.token, "Ben"))

        app.waitFor(app.string(R.string.family_join_invite_title, "Ben"))
        app.tap(app.string(R.string.action_join))
        // Pairing through the relay is given a longer 90 s wait.
        app.waitFor(app.string(R.string.pairing_success_text, "Ben"), timeoutMs = 90_000)
        app.tap(app.string(R.string.action_done))
        app.waitFor("Ben")
        // The inviter's side is checked too: the other device must now hold this device as a peer.
        assertNotNull(runBlocking { ben.db.peerDao().getByFingerprint(ana.fingerprint) })
    }

    @Test
    fun aMalformedInviteLinkIsRefusedWithItsMessage() {
        // A fragment that is not valid base64 must lead to the join-failure screen with the
        // malformed-link message.
        openLink("https://links.example/i#not*base64")
        app.waitFor(app.string(R.string.pairing_couldnt_join_title))
        app.waitFor(app.string(R.string.invite_error_malformed))
    }

    companion object {
        private lateinit var relay: RelayStandIn

        @BeforeClass @JvmStatic
        fun start() {
            // relay is lateinit and set only here, so every test relies on this running first;
            // short wake timeout, long ping interval.
            relay = startRelay(RelayStandIn(wakeTimeoutMs = 5_000, pingIntervalMs = 30_000))
        }

        @AfterClass @JvmStatic
        fun stop() = stopRelay(relay)
    }
}
