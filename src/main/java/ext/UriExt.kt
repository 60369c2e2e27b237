package ext

import android.net.Uri
import androidx.core.content.FileProvider
import com.vellevik.lib_base.base.AppContextHolder2
import java.io.File

/**
 * The app's FileProvider Uri of this path, which the content resolver can type; null for a null or
 * empty path.
 */
fun String?.toUri(): Uri? = if (isNullOrEmpty()) null else AppContextHolder2.getContext().let {
    FileProvider.getUriForFile(it, it.packageName + ".fileprovider", File(this))
}
