package webview

import android.app.Activity

/** The shell's page client for [activity]. */
class ShellWebViewClient(val activity: Activity) : DefaultWebViewClient()
