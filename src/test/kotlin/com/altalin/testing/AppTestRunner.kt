package com.altalin.testing

import java.security.Security
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Runs a test as the phone would run the app: the device services that the OS provides and
 * Robolectric lacks (the Android Keystore) are in place before the application starts.
 * Security providers are JVM-wide while the sandbox's classes are not, so each test registers
 * the sandbox's own instance and removes it afterwards.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: java.lang.reflect.Method) {
        val provider = sandbox.robolectricClassLoader
            .loadClass(AndroidKeyStoreStandIn::class.java.name)
            .getConstructor().newInstance() as java.security.Provider
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        Security.addProvider(provider)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun finallyAfterTest(method: FrameworkMethod) {
        super.finallyAfterTest(method)
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
    }
}
