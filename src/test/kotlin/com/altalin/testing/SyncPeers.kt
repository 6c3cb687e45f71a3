package com.altalin.testing

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import androidx.hilt.work.WorkerAssistedFactory
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.altalin.AltaLinApplication
import com.altalin.data.local.entity.MediaItem
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.repository.PairingGroupInfo
import com.altalin.domain.repository.PairingRepository
import com.altalin.service.Hilt_MediaReceiverService
import com.altalin.service.MediaReceiverService
import com.altalin.service.MediaReceiverState
import java.io.File
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

/*
 * Two paired phones for the sync tests: pairing is recorded through the repositories as
 * VerifiedPeerPersister records it, workers are built from each phone's own graph, and a phone's
 * LAN receiver is the real MediaReceiverService.
 */

val TestDevice.pairingRepository: PairingRepository get() = get("bindPairingRepositoryProvider")
val TestDevice.albums: AlbumRepository get() = get("bindAlbumRepositoryProvider")

/**
 * Records [a] and [b] as verified peers of each other (named [aName]/[bName]) in [group], by
 * default [a]'s default group; returns that group as pairing carries it.
 */
suspend fun pair(a: TestDevice, aName: String, b: TestDevice, bName: String, group: PairingGroupInfo? = null): PairingGroupInfo {
    a.peers.setSelfDisplayName(aName)
    b.peers.setSelfDisplayName(bName)
    val groupId = a.pairingRepository.resolveGroupForPairing(group)
    val shared = a.db.groupDao().getById(groupId)!!.let { PairingGroupInfo(it.syncKey, it.name) }
    a.pairingRepository.saveVerifiedPeer(bName, b.identity.publicKey(), b.fingerprint, groupId)
    b.pairingRepository.saveVerifiedPeer(aName, a.identity.publicKey(), a.fingerprint, b.pairingRepository.resolveGroupForPairing(shared))
    return shared
}

/**
 * WorkManager as in a test: work that a phone enqueues (a sync, a fetch) waits, its constraints
 * unmet, until the test runs that phone's worker itself. Call before [TestDevice.other].
 */
fun useTestWorkManager(): WorkManager {
    val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
    return WorkManager.getInstance(app)
}

/**
 * A further phone as [TestDevice.other] makes it, whose thumbnails the FileProvider can serve: on
 * phones each app process has its own androidx FileProvider path cache, but here both phones share
 * one process, whose static cache (keyed by authority) holds the application's roots; this phone's
 * thumbnail folder is added there as one more root.
 */
fun otherPhone(name: String): TestDevice = TestDevice.other(name).apply {
    val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    val authority = "${app.packageName}.fileprovider"
    FileProvider.getUriForFile(app, authority, File(app.filesDir, "thumbnails/probe"))
    val strategy = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as Map<*, *>)[authority]!!
    strategy.javaClass.getDeclaredMethod("addRoot", String::class.java, File::class.java).apply { isAccessible = true }
        .invoke(strategy, "thumbnails-$name", File(context.filesDir, "thumbnails"))
}

/** This phone's id for [group]. */
suspend fun TestDevice.groupId(group: PairingGroupInfo) = db.groupDao().getBySyncKey(group.syncKey)!!.id

/** This phone's row for [other]. */
suspend fun TestDevice.peerRow(other: TestDevice) = db.peerDao().getByFingerprint(other.fingerprint)!!

/** This phone last saw [other] on the LAN at 127.0.0.1:[port] (what NsdPeerLocator caches), just now. */
suspend fun TestDevice.sawOnLan(other: TestDevice, port: Int) =
    db.peerDao().updateLastSeen(peerRow(other).id, "127.0.0.1", port, Instant.now())

/** Builds this phone's worker [W] through its own graph, as its HiltWorkerFactory would. */
inline fun <reified W : ListenableWorker> TestDevice.worker(input: Data = Data.EMPTY): W {
    val factory = object : WorkerFactory() {
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) =
            get<WorkerAssistedFactory<*>>(
                workerClassName.substringAfterLast('.').replaceFirstChar { it.lowercase() } + "_AssistedFactoryProvider",
            ).create(appContext, workerParameters)
    }
    return TestListenableWorkerBuilder<W>(context, input).setWorkerFactory(factory).build()
}

/** A photo taken on this phone: a PNG in the MediaStore, indexed in its library. Returns the media id. */
suspend fun TestDevice.takePhoto(name: String, color: Int): Long {
    val bytes = imageBytes(color, format = Bitmap.CompressFormat.PNG)
    val uri = putOnPhone(context, name, bytes, mimeType = "image/png")
    val now = Instant.now()
    return db.mediaItemDao().insert(
        MediaItem(
            mediaStoreId = ContentUris.parseId(uri), contentUri = uri.toString(), displayName = name,
            mimeType = "image/png", sizeBytes = bytes.size.toLong(), width = 64, height = 48,
            createdAt = now, updatedAt = now,
        ),
    )
}

/**
 * Starts this phone's MediaReceiverService (its fields injected from this phone's graph) and
 * returns it with the port it listens on.
 */
suspend fun TestDevice.startReceiver(): Pair<ServiceController<MediaReceiverService>, Int> {
    MediaReceiverState.onStopped()
    val controller = Robolectric.buildService(MediaReceiverService::class.java)
    val service = controller.get()
    if (context !is AltaLinApplication) {
        // The Hilt base injects from the application, once; a further phone injects from its own graph.
        Hilt_MediaReceiverService::class.java.getDeclaredField("injected").apply { isAccessible = true }.set(service, true)
        injectFrom(TestDevice::class.java.getDeclaredField("component").apply { isAccessible = true }.get(this), service)
    }
    controller.create().startCommand(0, 1)
    var port: Int? = null
    waitUntil { MediaReceiverState.listeningPort.value?.also { port = it } != null }
    return controller to port!!
}
