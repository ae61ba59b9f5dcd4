/*
 * Checks, under Robolectric, the order in which UuidUtils.getDalsaLiaUuid looks for an id: first
 * the stored preference, then the first line of each of two files on external storage, then the
 * Android id, and last a new 32-digit lowercase hex id. Each test seeds some of these sources
 * through the helpers below, then asserts both the returned id and where it was written back.
 */
package com.dalsalia.sourceanalyticssdk.util

import android.content.Context
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UuidUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The code under test reads and writes these files, and file0 is tried before file1.
     */
    private val file0 = File(Environment.getExternalStorageDirectory(), "Android/Xl0Adid")
    private val file1 = File(Environment.getExternalStorageDirectory(), "Android/DiX0lI2d")

    /**
     * Returns what the code under test saved to preferences, or null if it saved nothing.
     */
    private fun stored() =
        context.getSharedPreferences("device_info", Context.MODE_PRIVATE).getString("device_id", null)

    private fun write(file: File, text: String) {
        file.parentFile!!.mkdirs()
        file.writeText(text)
    }

    private fun setAndroidId(id: String) {
        Settings.System.putString(context.contentResolver, Settings.Secure.ANDROID_ID, id)
    }

    @Test
    fun storedPreferenceComesFirst() {
        context.getSharedPreferences("device_info", Context.MODE_PRIVATE).edit()
            .putString("device_id", "from-prefs").commit()
        write(file0, "from-file")
        setAndroidId("from-android")
        assertEquals("from-prefs", UuidUtils.getDalsaLiaUuid(context))
    }

    @Test
    fun firstFileIsReturnedAndCopiedIntoPreferences() {
        // Only the first line of file0 counts, so "second" is ignored, and file0 wins over both
        // file1 and the Android id.
        write(file0, "from-file0\nsecond")
        write(file1, "from-file1")
        setAndroidId("from-android")
        assertEquals("from-file0", UuidUtils.getDalsaLiaUuid(context))
        assertEquals("from-file0", stored())
    }

    @Test
    fun secondFileIsUsedWhenFirstLineIsEmpty() {
        // An empty first line makes file0 count as absent, so file1 is used instead.
        write(file0, "\nnot-read")
        write(file1, "from-file1")
        assertEquals("from-file1", UuidUtils.getDalsaLiaUuid(context))
        assertEquals("from-file1", stored())
    }

    @Test
    fun androidIdIsReturnedAndSavedEverywhere() {
        setAndroidId("from-android")
        assertEquals("from-android", UuidUtils.getDalsaLiaUuid(context))
        assertEquals("from-android", stored())
        assertEquals("from-android", file0.readText())
        assertEquals("from-android", file1.readText())
    }

    /**
     * With no Android id set, a random hex id is made and saved.
     */
    @Test
    fun missingAndroidIdFallsBackToNewId() {
        val uuid = UuidUtils.getDalsaLiaUuid(context)!!
        assertTrue(uuid, uuid.matches(Regex("[0-9a-f]{32}")))
        assertEquals(uuid, stored())
    }

    @Test
    fun nullContextMakesNewIdThatTheFilesKeep() {
        // A null context leaves preferences out, yet both files still keep the id, so a second
        // call returns the same one.
        val uuid = UuidUtils.getDalsaLiaUuid(null)!!
        assertTrue(uuid, uuid.matches(Regex("[0-9a-f]{32}")))
        assertEquals(uuid, file0.readText())
        assertEquals(uuid, file1.readText())
        assertEquals(uuid, UuidUtils.getDalsaLiaUuid(null))
    }
}
