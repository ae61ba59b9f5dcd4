/*
 * Resolves a device identifier by trying, in turn, stored preferences, two external-storage files,
 * the platform Android ID and a fresh random UUID, stopping at the first non-empty value. Each
 * source is a small Uuid implementation that the entry point calls through getUuid. The file,
 * Android ID and random sources write what they return back to preferences so that a later call
 * can read it there. The Android ID and random sources also write it to both files. All of them
 * share the mContext field, which the entry point sets before any source runs.
 */
package com.dalsalia.sourceanalyticssdk.util

import android.content.Context
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import com.dalsalia.sourceanalyticssdk.SDLog
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.UUID

object UuidUtils {
    private const val SP_NAME = "device_info"
    private const val SP_KEY_DEVICE_ID = "device_id"

    private const val APP_DIR = "Android"
    private const val PUBLIC_FILE_NAME_0 = "Xl0Adid"
    private const val PUBLIC_FILE_NAME_1 = "DiX0lI2d"

    /**
     * Shared by SharedUuid and the save helpers. When it is null, reads return null and preference
     * writes are skipped.
     */
    private var mContext: Context? = null

    // Lookup order: shared preferences, public files, android id, newly generated uuid
    @JvmStatic
    fun getDalsaLiaUuid(context: Context?): String? {
        // Must be assigned first, because SharedUuid and saveUuidToSharedPreferences read this
        // field rather than taking a parameter.
        mContext = context
        var uuid = getUuid(SharedUuid())
        // isEmpty treats null and "" alike, so a stored empty string also falls through to the
        // next source.
        if (TextUtils.isEmpty(uuid)) {
            uuid = getUuid(FileUuid())
        }
        // AndroidUuid needs a non-null Context for its content resolver, so a null context skips
        // from the files straight to generation.
        if (TextUtils.isEmpty(uuid) && context != null) {
            uuid = getUuid(AndroidUuid(context))
        }
        if (TextUtils.isEmpty(uuid)) {
            uuid = getUuid(CreateUuid())
        }
        return uuid
    }


    private fun getUuid(uuid: Uuid): String? {
        return uuid.getUuid()
    }

    /**
     * The safe calls drop the write when there is no context, and apply() persists it
     * asynchronously.
     */
    private fun saveUuidToSharedPreferences(uuid: String?) {
        val sharedPreferences =
            mContext?.applicationContext?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sharedPreferences?.edit()?.putString(SP_KEY_DEVICE_ID, uuid)?.apply()
    }


    /**
     * Both files get the same value. Exceptions are printed and swallowed, so a failed write still
     * lets the caller return its identifier.
     */
    private fun saveUuidToFile(uuid: String) {
        val base = Environment.getExternalStorageDirectory()
        val appDir = File(base, APP_DIR)
        val file0 = File(appDir, PUBLIC_FILE_NAME_0)
        val file1 = File(appDir, PUBLIC_FILE_NAME_1)
        try {
            file0.parentFile?.mkdirs()
            file1.parentFile?.mkdirs()
            file0.createNewFile()
            file1.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            // FileWriter truncates any existing content, and use closes the inner writer before
            // the outer one.
            BufferedWriter(FileWriter(file0)).use { os0 ->
                BufferedWriter(FileWriter(file1)).use { os1 ->
                    os0.write(uuid)
                    os1.write(uuid)
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * An implementation returns null or empty when it has nothing, which makes getDalsaLiaUuid try
     * the next source.
     */
    private interface Uuid {
        fun getUuid(): String?
    }

    private class SharedUuid : Uuid {
        override fun getUuid(): String? {
            val sharedPreferences =
                mContext?.applicationContext?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val sp = sharedPreferences?.getString(SP_KEY_DEVICE_ID, null)
            SDLog.d("SDDataAPI-->", "get uuid from shared:${sp}")
            return sp
        }
    }

    private class AndroidUuid(private val context: Context) : Uuid {
        override fun getUuid(): String? {
            // A null result returns early, so nothing is saved and the lookup moves on to
            // CreateUuid.
            val androidId = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: return null
            saveUuid(androidId)
            SDLog.d("SDDataAPI-->", "get uuid from file:${androidId}")
            return androidId
        }

        private fun saveUuid(uuid: String) {
            saveUuidToSharedPreferences(uuid)
            saveUuidToFile(uuid)
        }
    }


    private class FileUuid : Uuid {
        override fun getUuid(): String? {
            // Stays null if both files are missing or unreadable, because the read exceptions are
            // only printed.
            var uuid: String? = null
            val base = Environment.getExternalStorageDirectory()
            val appDir = File(base, APP_DIR)
            val file0 = File(appDir, PUBLIC_FILE_NAME_0)
            val file1 = File(appDir, PUBLIC_FILE_NAME_1)
            try {
                // File1 is read when file0 is missing or its first line is empty.
                BufferedReader(FileReader(if (file0.exists()) file0 else file1)).use { reader0 ->
                    uuid = reader0.readLine()
                    if (TextUtils.isEmpty(uuid)) {
                        BufferedReader(FileReader(file1)).use { reader1 ->
                            uuid = reader1.readLine()
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Copies whatever was read into preferences, so the next lookup is answered by
            // SharedUuid.
            saveUuid(uuid)
            SDLog.d("SDDataAPI-->", "get uuid from file:${uuid}")
            return uuid
        }

        /**
         * Only preferences are updated here, since the value was just read from the files.
         */
        private fun saveUuid(uuid: String?) {
            saveUuidToSharedPreferences(uuid)

        }

    }

    private class CreateUuid : Uuid {
        override fun getUuid(): String? {
            // A 36-character UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes a
            // 32-character string once its four dashes are removed.
            val uuid = UUID.randomUUID().toString().replace("-", "")
            saveUuid(uuid)
            SDLog.d("SDDataAPI-->", "get uuid from file:${uuid}")
            return uuid
        }

        private fun saveUuid(uuid: String) {
            saveUuidToSharedPreferences(uuid)
            saveUuidToFile(uuid)
        }

    }
}
