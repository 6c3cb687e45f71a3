package com.altalin.testing

import java.lang.reflect.Method
import java.security.Provider
import java.security.Security
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.mediastore.MediaStoreStandIn

/**
 * Runs a test as a phone runs the app: what the OS provides is in place before the application
 * starts. The Android Keystore, which Robolectric lacks, is the stand-in from stubs/; the content
 * providers that the manifest declares (Firebase's start-up, the FileProvider) are installed
 * before `Application.onCreate`, as the OS installs them. The device's MediaStore is the stand-in
 * from stubs/mediastore, registered under "media" in place of Robolectric's FakeMediaProvider.
 * A bound service is the manifest's own (Firebase's session service), not Robolectric's null binder.
 * Security providers are JVM-wide while the sandbox's classes are not, so each test registers
 * the sandbox's own instance and removes it afterwards.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    private var mediaStore: Any? = null

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        val keyStore = sandbox.robolectricClassLoader
            .loadClass(AndroidKeyStoreStandIn::class.java.name)
            .getConstructor().newInstance() as Provider
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        Security.addProvider(keyStore)
        System.setProperty("robolectric.installFakeMediaProvider", "false")
        System.setProperty("robolectric.bindRealServices", "true")
        val loader = sandbox.robolectricClassLoader
        val mediaStore = loader.loadClass(MediaStoreStandIn::class.java.name)
            .getMethod("attached", loader.loadClass("android.content.Context")).invoke(null, null)
        loader.loadClass("org.robolectric.shadows.ShadowContentResolver")
            .getMethod("registerProviderInternal", String::class.java, mediaStore.javaClass.superclass)
            .invoke(null, "media", mediaStore)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        // In Robolectric the provider shares the application's process: its context is the application's.
        mediaStore.javaClass.getMethod("attachTo", loader.loadClass("android.content.Context"))
            .invoke(mediaStore, loader.loadClass("org.robolectric.RuntimeEnvironment").getMethod("getApplication").invoke(null))
        this.mediaStore = mediaStore
    }

    override fun finallyAfterTest(method: FrameworkMethod) {
        mediaStore?.let { it.javaClass.getMethod("shutdown").invoke(it) }
        mediaStore = null
        super.finallyAfterTest(method)
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
    }
}
