package device

/** The process-wide device id, read from the preferences or made once per install. */
object DeviceIdStore {
  var deviceId: String? = null
}
