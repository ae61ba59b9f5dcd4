package com.dalsalia.sourceanalyticssdk

import android.util.Log

/**
 * The SDK's debug log, handed on to the platform log.
 */
object SDLog {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
