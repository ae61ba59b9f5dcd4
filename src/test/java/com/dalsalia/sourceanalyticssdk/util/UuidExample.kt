package com.dalsalia.sourceanalyticssdk.util

import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the host app: the device has an Android id, and the app asks for the SDK's id twice.
 * Not part of the test run; see the README for the command that runs it.
 */
@RunWith(RobolectricTestRunner::class)
class UuidExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication().applicationContext
        Settings.System.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e71b04d68")
        println("first id:  " + UuidUtils.getDalsaLiaUuid(context))
        println("second id: " + UuidUtils.getDalsaLiaUuid(context))
    }
}
