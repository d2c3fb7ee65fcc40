/*
 * A full-screen PDF viewer that reads a URL from its intent, downloads the file with Retrofit and
 * renders the bytes in a PDF view with a scroll handle. A progress bar shows until the document
 * loads. A missing URL, an error response or a network failure closes the activity instead. The
 * companion builds the launching intent and starts it either plainly or with a result request.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.evvavel.sdk.databinding.ActivityPdfViewBinding
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

class PdfViewActivity : EvvavelBaseActivity() {
    private lateinit var binding: ActivityPdfViewBinding

    companion object {
        const val URL_EXTRA = "com.evvavel.sdk.URL_EXTRA"

        /**
         * Request code passed by startForResult.
         */
        const val PDF_VIEW_ACTIVITY = 1011

        fun start(context: EvvavelBaseActivity, url: String) {
            context.startActivityAnimated(createIntent(context, url))
        }

        fun startForResult(context: EvvavelBaseActivity, url: String) {
            context.startActivityAnimatedForResult(createIntent(context, url), PDF_VIEW_ACTIVITY)
        }

        private fun createIntent(context: Context, url: String) =
            Intent(context, PdfViewActivity::class.java).apply {
                putExtra(URL_EXTRA, url)
            }
    }

    private var mUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPdfViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string, which closes the viewer at once below.
        mUrl = intent.getStringExtra(URL_EXTRA).orEmpty()

        binding.doneButton.text = Localization.getString("DONE")
        binding.doneButton.setOnClickListener {
            closePdfViewer()
        }

        // Stays visible until the PDF view's onLoad callback hides it.
        binding.progressBar.root.visibility = View.VISIBLE

        if (mUrl.isNotEmpty()) {
            downloadPdf(mUrl)
        } else {
            closePdfViewer()
        }

        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeRoundedShadowButton(binding.doneButton)
        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    private fun downloadPdf(url: String) {
        // Retrofit delivers these callbacks on the Android main thread, so the views can be
        // touched directly.
        RetrofitDownloadFile.create().download(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    // The handle text is a half-transparent dark color. bytes() then reads the
                    // whole body into memory before rendering starts.
                    DefaultScrollHandle(this@PdfViewActivity).apply {
                        setTextSize(18)
                        setTextColor(Color.parseColor("#80232325"))
                    }.let { scrollHandle ->
                        binding.pdfView.fromBytes(response.body()?.bytes())
                            .onLoad { binding.progressBar.root.visibility = View.GONE }
                            .enableAnnotationRendering(true)
                            .scrollHandle(scrollHandle)
                            .spacing(10).load()
                    }
                } else {
                    // An error status closes the viewer, as a failure does.
                    closePdfViewer()
                }
            }

            // Any transport error or exception during the call also closes the viewer.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                closePdfViewer()
            }
        })
    }

    private fun closePdfViewer() {
        finishActivityAnimated()
    }

    interface RetrofitDownloadFile {
        @GET
        fun download(@Url fileUrl: String): Call<ResponseBody>

        companion object Factory {
            // Builds a new Retrofit instance on every call. No converter is added because
            // Retrofit's built-in one handles ResponseBody.
            fun create(): RetrofitDownloadFile {
                return Retrofit.Builder()
                    .baseUrl(EvvavelApi.baseUrl)
                    .build().create(RetrofitDownloadFile::class.java)
            }
        }
    }
}
