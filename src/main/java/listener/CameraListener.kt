package listener

/**
 * Told the path of the file once the user confirms a photo or a recorded video.
 */
interface CameraListener {
    fun captureSuccess(path: String?)

    fun recordSuccess(path: String?)
}
