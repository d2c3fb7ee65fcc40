package com.evvavel.sdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evvavel.sdk.extensions.sha256
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.net.URLEncoder

/**
 * Downloads avatar speech from a TTS endpoint and keeps one audio file per engine, language,
 * voice and text in cacheDir/tts, so a text said again is not fetched again.
 *
 * [endpoint] ends where the query parameters go, e.g. "https://host/tts?".
 */
class URLFileCache(
    private val endpoint: String,
    context: Context,
    httpClient: OkHttpClient?
) {

    /**
     * Outcome of [cacheFile], always delivered on the main thread.
     */
    interface IFileCacheCallBack {
        fun onCacheSuccess(filePath: String)
        fun onCacheFail()
    }

    companion object {
        private const val CACHE_FOLDER = "tts"
        private const val FILE_EXTENSION = ".mp3"
    }

    private val cacheFolder = File(context.cacheDir, CACHE_FOLDER)
    private val client = httpClient ?: OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The path the audio for these parameters has, or will have once cached.
     */
    fun getTTSFilePath(eid: String, lid: String, vid: String, text: String): String =
        File(cacheFolder, "$eid&$lid&$vid&$text".sha256() + FILE_EXTENSION).absolutePath

    /**
     * Reports a cached file at once; otherwise downloads it in the background first.
     */
    fun cacheFile(eid: String, lid: String, vid: String, text: String, callBack: IFileCacheCallBack) {
        val file = File(getTTSFilePath(eid, lid, vid, text))
        if (file.exists()) {
            callBack.onCacheSuccess(file.absolutePath)
            return
        }
        download(eid, lid, vid, text, file) { isCached ->
            mainHandler.post {
                if (isCached) callBack.onCacheSuccess(file.absolutePath) else callBack.onCacheFail()
            }
        }
    }

    /**
     * Downloads in the background the texts that are not cached yet, so they play without delay
     * later.
     */
    fun cachingFiles(eid: String, lid: String, vid: String, texts: List<String>) {
        texts.forEach { text ->
            val file = File(getTTSFilePath(eid, lid, vid, text))
            if (!file.exists()) {
                download(eid, lid, vid, text, file) {}
            }
        }
    }

    fun deleteCache() {
        cacheFolder.listFiles()?.forEach { it.delete() }
    }

    /**
     * [onDone] runs on an OkHttp thread with true once [file] holds the whole audio.
     */
    private fun download(
        eid: String,
        lid: String,
        vid: String,
        text: String,
        file: File,
        onDone: (Boolean) -> Unit
    ) {
        val url = endpoint + "EID=$eid&LID=$lid&VID=$vid&TXT=" + URLEncoder.encode(text, "UTF-8")
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.d("TTS download failed: %s", e.message)
                onDone(false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body
                    if (!it.isSuccessful || body == null) {
                        Timber.d("TTS download failed: HTTP %d", it.code)
                        onDone(false)
                        return
                    }
                    // Written to a temporary file first, so a broken download never looks cached.
                    val isCached = try {
                        cacheFolder.mkdirs()
                        val partFile = File.createTempFile(file.name, ".part", cacheFolder)
                        partFile.outputStream().use { output -> body.byteStream().copyTo(output) }
                        partFile.renameTo(file)
                    } catch (e: IOException) {
                        Timber.d("TTS download failed: %s", e.message)
                        false
                    }
                    onDone(isCached)
                }
            }
        })
    }
}
