package com.altalin.testing

import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.altalin.AltaLinApplication_HiltComponents
import com.altalin.DaggerAltaLinApplication_HiltComponents_SingletonC
import com.altalin.crypto.CryptoProvidesModule
import com.altalin.crypto.IdentityKeyManager
import com.altalin.crypto.SealedBoxOpener
import com.altalin.data.local.entity.Peer
import com.altalin.data.relay.RelayAuthenticator
import com.altalin.data.relay.RelayChannelOpener
import com.altalin.di.DatabaseModule
import com.altalin.di.RelayModule
import com.altalin.service.MediaReceiverService
import dagger.hilt.android.internal.modules.ApplicationContextModule
import java.io.File
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import stubs.relay.RelayStandIn

/**
 * A second phone beside the test's app, in the same process: its own files, databases, caches and
 * SharedPreferences (under [id]), and its own graph, built from the first commit's component as
 * the application's is. Process-wide state (WorkManager, RelayPresenceState, AppForegroundState)
 * stays shared.
 */
class SecondDevice(app: Context, id: String = "device2") {
    val context: Context = object : ContextWrapper(app) {
        private val root = File(app.dataDir, id)
        private fun dir(name: String) = File(root, name).apply { mkdirs() }
        override fun getApplicationContext(): Context = this
        override fun getDataDir(): File = root.apply { mkdirs() }
        override fun getFilesDir(): File = dir("files")
        override fun getNoBackupFilesDir(): File = dir("no_backup")
        override fun getCacheDir(): File = dir("cache")
        override fun getCodeCacheDir(): File = dir("code_cache")
        override fun getDatabasePath(name: String): File = File(dir("databases"), name)
        override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
            super.getSharedPreferences("$id.$name", mode)
    }

    val component: AltaLinApplication_HiltComponents.SingletonC = DaggerAltaLinApplication_HiltComponents_SingletonC.builder()
        .applicationContextModule(ApplicationContextModule(context))
        .build()

    /** Injects [service]'s fields from this device's graph, as its Hilt base class does in onCreate. */
    fun <T : Service> inject(service: T): T = injectFrom(component, service)

    val identity: IdentityKeyManager by lazy { inject(MediaReceiverService()).identity }

    /** This device's relay channel opener, built as the graph builds it. */
    fun channelOpener() = RelayChannelOpener(
        RelayModule.provideRelayHttpClient(),
        RelayModule.provideRelayConfig(),
        RelayAuthenticator(identity, SealedBoxOpener(CryptoProvidesModule.provideLazySodium())),
    )

    /** Stores this device as a paired peer in [other]'s database (as pairing leaves it); returns its row id. */
    suspend fun pairInto(other: Context): Long {
        val db = DatabaseModule.provideAltaLinDatabase(other)
        try {
            return db.peerDao().upsert(
                Peer(
                    displayName = "Second device",
                    publicKeyFingerprint = identity.fingerprint(),
                    publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(identity.publicKey()),
                    createdAt = Instant.now(),
                ),
            )
        } finally {
            db.close()
        }
    }
}

/** Injects [service]'s fields from [component] (a SingletonC, e.g. the application's generatedComponent()). */
fun <T : Service> injectFrom(component: Any, service: T): T = service.also {
    val injector = (component as AltaLinApplication_HiltComponents.SingletonC).serviceComponentBuilder().service(it).build()
    injector.javaClass.getMethod("inject${it.javaClass.simpleName}", it.javaClass)
        .apply { isAccessible = true }
        .invoke(injector, it)
}

/** Starts [relay] and points graphs built from now on at it (RelayModule reads `altalin.relay.url`). */
fun startRelay(relay: RelayStandIn): RelayStandIn = relay.also {
    System.setProperty("altalin.relay.url", "http://127.0.0.1:${it.start()}")
}

fun stopRelay(relay: RelayStandIn) {
    relay.stop()
    System.clearProperty("altalin.relay.url")
}

/** Polls [condition] every 20 ms until it holds; fails after [timeoutMs]. */
suspend fun waitUntil(timeoutMs: Long = 10_000, condition: suspend () -> Boolean) {
    withTimeout(timeoutMs) { while (!condition()) delay(20) }
}
