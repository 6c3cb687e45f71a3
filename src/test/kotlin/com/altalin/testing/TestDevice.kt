package com.altalin.testing

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.altalin.AltaLinApplication
import com.altalin.DaggerAltaLinApplication_HiltComponents_SingletonC
import com.altalin.crypto.Fingerprint
import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.AltaLinDatabase
import com.altalin.domain.repository.InviteRepository
import com.altalin.domain.repository.PeerRepository
import com.altalin.pairing.LanAddressProvider
import com.altalin.pairing.PairingServiceImpl
import com.altalin.service.RelayPresenceManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * One phone in a test: the app's own graph (the first commit's Dagger component) over a context
 * of its own. [app] is the running application; [other] is a further phone whose files, database,
 * cache and preferences are kept apart from the application's.
 */
class TestDevice private constructor(val context: Context, private val component: Any) {

    /** The graph's object behind the SingletonC provider field [name] (the component has no accessors). */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(name: String): T {
        val field = component.javaClass.getDeclaredField(name).apply { isAccessible = true }
        return (field.get(component) as javax.inject.Provider<*>).get() as T
    }

    val pairing: PairingServiceImpl get() = get("pairingServiceImplProvider")
    val invites: InviteRepository get() = get("bindInviteRepositoryProvider")
    val peers: PeerRepository get() = get("bindPeerRepositoryProvider")
    val db: AltaLinDatabase get() = get("provideAltaLinDatabaseProvider")
    val identity: IdentityKeyManager get() = get("identityKeyManagerProvider")
    val fingerprint: String get() = Fingerprint.of(identity.publicKey())

    /** Names this phone's owner and keeps it on the relay (as the app does in the foreground). */
    suspend fun start(name: String): TestDevice = apply {
        peers.setSelfDisplayName(name)
        get<RelayPresenceManager>("relayPresenceManagerProvider").ensureRunning()
    }

    /** The LAN address this phone reports: before anything uses it, the graph's provider is replaced. */
    private fun useLanAddress(ipv4: String?) {
        val field = component.javaClass.getDeclaredField("lanAddressProvider").apply { isAccessible = true }
        val fixed = object : LanAddressProvider() {
            override fun currentIpv4(): String? = ipv4
        }
        field.set(component, dagger.internal.Provider<LanAddressProvider> { fixed })
    }

    /** Separate files, databases, cache and preferences under the application's own. */
    private class DeviceContext(base: Context, private val name: String) : ContextWrapper(base) {
        private val root = File(base.filesDir.parentFile, "device-$name")
        private fun dir(child: String) = File(root, child).apply { mkdirs() }
        override fun getApplicationContext(): Context = this
        override fun getFilesDir(): File = dir("files")
        override fun getCacheDir(): File = dir("cache")
        override fun getNoBackupFilesDir(): File = dir("no_backup")
        override fun getDatabasePath(name: String): File = File(dir("databases"), name)
        override fun deleteDatabase(name: String): Boolean = SQLiteDatabase.deleteDatabase(getDatabasePath(name))
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("$name-${this.name}", mode)
    }

    companion object {
        private val made = mutableListOf<TestDevice>()

        /**
         * Takes every phone made since the last call off the relay, once its receive work is done:
         * the presence state is one per process, so a test must not leave it running for the next.
         */
        fun stopAll() = runBlocking {
            made.forEach { device ->
                val presence = device.get<RelayPresenceManager>("relayPresenceManagerProvider")
                waitUntil(30_000) { presence.stopIfIdle() }
            }
            made.clear()
        }

        /** The running application as a phone; [lanIpv4] is the address it reports for LAN pairing. */
        fun app(lanIpv4: String? = null): TestDevice {
            val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
            val component = (app as GeneratedComponentManager<*>).generatedComponent()
            return TestDevice(app, component).apply { useLanAddress(lanIpv4) }.also { made += it }
        }

        /** A further phone named [name], with its own graph built as the application builds its own. */
        fun other(name: String, lanIpv4: String? = null): TestDevice {
            val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
            // WorkManager is one per process: started from the application, which configures it.
            WorkManager.getInstance(app)
            val context = DeviceContext(app, name)
            val component = DaggerAltaLinApplication_HiltComponents_SingletonC.builder()
                .applicationContextModule(ApplicationContextModule(context))
                .build()
            return TestDevice(context, component).apply { useLanAddress(lanIpv4) }.also { made += it }
        }
    }
}
