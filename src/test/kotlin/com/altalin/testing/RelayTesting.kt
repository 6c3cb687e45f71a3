package com.altalin.testing

import android.app.Service
import com.altalin.AltaLinApplication
import com.altalin.AltaLinApplication_HiltComponents
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.relay.RelayStandIn

/** Injects [service]'s fields from [component] (a phone's SingletonC), as its Hilt base class does in onCreate. */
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

/**
 * Stops the relay presence that [app] started, once its receive work is done: the presence state is
 * one per process, so a test must not leave it running for the next.
 */
fun stopRelayPresence(app: AltaLinApplication) = runBlocking { waitUntil { app.relayPresenceManager.stopIfIdle() } }

/** Polls [condition] every 20 ms until it holds; fails after [timeoutMs]. */
suspend fun waitUntil(timeoutMs: Long = 10_000, condition: suspend () -> Boolean) {
    withTimeout(timeoutMs) { while (!condition()) delay(20) }
}
