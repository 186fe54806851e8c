package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings

import androidx.activity.result.ActivityResultLauncher

import com.punchh.graeters.R

object DialogUtils {

  /**
   * Asks the user to turn location services on. The positive button opens the system location
   * settings through [launcher], whose callback re-checks on return; negative and cancel call [onDeny].
   */
  fun createLocationServicesDialog(
    activity: Activity,
    launcher: ActivityResultLauncher<Intent>,
    onDeny: () -> Unit
  ): AlertDialog =
    AlertDialog.Builder(activity)
      .setTitle(R.string.location_services_alert_title)
      .setMessage(R.string.location_services_alert_text)
      .setPositiveButton(R.string.allow_button) { _, _ -> launcher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
      .setNegativeButton(R.string.not_now_button) { _, _ -> onDeny() }
      .setOnCancelListener { onDeny() }
      .create()
}
