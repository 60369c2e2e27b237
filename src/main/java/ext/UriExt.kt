package ext

import android.net.Uri
import java.io.File

/**
 * The file Uri of this path; null for a null or empty path.
 */
fun String?.toUri(): Uri? = if (isNullOrEmpty()) null else Uri.fromFile(File(this))
