package com.galnovik.moxingchuliar

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the http(s) media the viewer page opens; MainActivity passes its address as "mediaUrl".
 */
class MediaActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.mediaPlaybackRequiresUserGesture = false
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("mediaUrl").orEmpty())
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }
}
