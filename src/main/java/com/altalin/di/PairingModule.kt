/*
 * Connects the pairing layer's interfaces to concrete classes, two of which live outside the
 * pairing package: the notification manager and the Android relay presence controller. All six
 * bindings are singletons, so pairing, invites, LAN connection and gossip each reach one shared
 * instance of every collaborator.
 */
package com.altalin.di

import com.altalin.notification.FamilyJoinNotificationManager
import com.altalin.pairing.FamilyJoinNotifier
import com.altalin.pairing.GossipFanout
import com.altalin.pairing.GossipFanoutImpl
import com.altalin.pairing.InviteSessionHandler
import com.altalin.pairing.InviteSessionHandlerImpl
import com.altalin.pairing.KtorLanPairingConnector
import com.altalin.pairing.LanPairingConnector
import com.altalin.pairing.PairingService
import com.altalin.pairing.PairingServiceImpl
import com.altalin.pairing.RelayPresenceController
import com.altalin.service.AndroidRelayPresenceController
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

// Wires the pairing seams to their implementations: relay presence, the
// family-joined notification, the pairing service, the invite-session handler,
// the LAN pairing connector and the gossip fan-out.
@Module
@InstallIn(SingletonComponent::class)
abstract class PairingModule {

    @Binds
    @Singleton
    abstract fun bindRelayPresenceController(impl: AndroidRelayPresenceController): RelayPresenceController

    @Binds
    @Singleton
    abstract fun bindFamilyJoinNotifier(impl: FamilyJoinNotificationManager): FamilyJoinNotifier

    @Binds
    @Singleton
    abstract fun bindPairingService(impl: PairingServiceImpl): PairingService

    @Binds
    @Singleton
    abstract fun bindInviteSessionHandler(impl: InviteSessionHandlerImpl): InviteSessionHandler

    /**
     * LAN pairing connections go through the Ktor-based connector. Consumers depend only on
     * LanPairingConnector, so replacing it means changing just this parameter type.
     */
    @Binds
    @Singleton
    abstract fun bindLanPairingConnector(impl: KtorLanPairingConnector): LanPairingConnector

    @Binds
    @Singleton
    abstract fun bindGossipFanout(impl: GossipFanoutImpl): GossipFanout
}
