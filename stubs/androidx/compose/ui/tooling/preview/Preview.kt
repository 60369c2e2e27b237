/*
 * Stand-in for Compose's @Preview (androidx.compose.ui:ui-tooling-preview, not served here): the marker the
 * IDE reads to draw a composable's preview, with the parameters the app's previews set. It changes nothing
 * at run time.
 */
package androidx.compose.ui.tooling.preview

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.ANNOTATION_CLASS)
annotation class Preview(
    val name: String = "",
    val showBackground: Boolean = false,
    val backgroundColor: Long = 0,
)
