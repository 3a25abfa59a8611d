package com.velvivio.tallavo.view.widget

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.velvivio.tallavo.R

/**
 * Shows one web page of the service. The "item" extra is the drawer label of the page (help, FAQ,
 * privacy, shop or iHealth integration); it is also the screen title.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val item = intent.getStringExtra("item")
        title = item
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Links stay inside this screen instead of opening a browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        webView.loadUrl(getPageUrl(item))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getPageUrl(item: String?): String {
        val page = when (item) {
            getString(R.string.drawer_ihealth_integration) -> "ihealth_integration"
            getString(R.string.drawer_help) -> "help"
            getString(R.string.drawer_faq) -> "faq"
            getString(R.string.drawer_privacy) -> "privacy"
            getString(R.string.drawer_shop) -> "shop"
            else -> ""
        }
        return "https://www.tallavo.example/$page"
    }
}
