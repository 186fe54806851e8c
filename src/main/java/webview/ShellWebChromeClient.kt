package webview

import android.app.Activity
import android.webkit.WebChromeClient

/** The shell's browser-chrome client for [activity]. */
class ShellWebChromeClient(val activity: Activity) : WebChromeClient()
