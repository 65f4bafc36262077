package com.oblarex.kids.cmk.foundation

import androidx.test.core.app.ApplicationProvider
import com.oblarex.kids.cmk.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parent-gate PIN through [ParentGateStore] with the in-memory Keystore stand-in installed. */
@RunWith(RobolectricTestRunner::class)
class DeviceBindingTest {
    private lateinit var store: ParentGateStore

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        store = ParentGateStore(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun pinIsKeystoreBoundAndVerifies() {
        store.setPin("2468")

        assertTrue(store.storedHashIsKeystoreWrapped())
        assertEquals(GuardianDeviceBindingPosture.KeystoreBound, store.guardianDeviceBindingPosture())
        assertTrue(store.verify("2468"))
        assertFalse(store.verify("1357"))
        assertTrue(store.keystoreRoundTripSelfCheck())
        assertTrue(store.keystoreFailClosedSelfCheck())
    }

    @Test
    fun losingTheKeyFailsClosed() {
        store.setPin("2468")
        assertTrue(store.verify("2468"))

        // Only the key is removed and the PIN is not set again, so the later refusal of the
        // correct PIN comes from the lost key.
        assertTrue(DeviceBinding().deleteKey())

        assertFalse(store.verify("2468"))
    }
}
