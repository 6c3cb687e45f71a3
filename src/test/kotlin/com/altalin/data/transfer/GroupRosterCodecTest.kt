/*
 * Encodes a group roster of memberships and departures with `GroupRosterCodec`, decodes it back,
 * and expects an equal payload. A frame cut short, or a frame produced by `AlbumCatalogCodec`,
 * must be refused with `MediaTransferException`.
 */
package com.altalin.data.transfer

import com.altalin.domain.transfer.GroupRosterDeparture
import com.altalin.domain.transfer.GroupRosterEntry
import com.altalin.domain.transfer.GroupRosterPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GroupRosterCodecTest {
    @Test
    fun rosterSurvivesTheWireAndACutFrameIsRefused() {
        // The roster lists one fingerprint in two groups and uses a group name with a non-ASCII
        // letter.
        val roster = GroupRosterPayload(
            entries = listOf(
                GroupRosterEntry("family-1", "fp-anna"),
                GroupRosterEntry("family-1", "fp-bruno"),
                GroupRosterEntry("école", "fp-anna"),
            ),
            departures = listOf(GroupRosterDeparture("old-group", "fp-anna")),
        )
        val bytes = GroupRosterCodec.encode(roster)

        assertEquals(roster, GroupRosterCodec.decode(bytes))

        assertThrows(MediaTransferException::class.java) {
            // Dropping the last 3 bytes must make decoding throw instead of returning a partial
            // roster.
            GroupRosterCodec.decode(bytes.copyOf(bytes.size - 3))
        }
        assertThrows(MediaTransferException::class.java) {
            GroupRosterCodec.decode(AlbumCatalogCodec.encode(emptyList()))
        }
    }
}
