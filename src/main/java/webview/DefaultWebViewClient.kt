package webview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bralevo.mobile.MainActivity

/**
 * Shows the page state: the loader hides when a page finishes, the error view when the main page fails.
 * Tells the activity which page it shows.
 */
open class DefaultWebViewClient : WebViewClient() {

  private var hasError = false

  override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
    hasError = false
    (view.context as? MainActivity)?.pageUrl = url
  }

  // Called for the main frame only, also through the default onReceivedError(WebResourceRequest)
  @Deprecated("Deprecated in Java")
  override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
    hasError = true
    (view.context as? MainActivity)?.setErrorVisible(true)
  }

  override fun onPageFinished(view: WebView, url: String?) {
    (view.context as? MainActivity)?.setErrorVisible(hasError)
  }
}
