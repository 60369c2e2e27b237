package iconfont

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

/**
 * An icon font among the app's assets: the glyph of each icon name it knows, drawn as text in
 * that font.
 */
open class IconFont(private val assetPath: String, private val glyphs: Map<String, String>) {

    /**
     * The glyph of [name], or null when this font has no such icon.
     */
    fun findGlyph(name: String): String? = glyphs[name]

    /**
     * Draws the icon [name]; an unknown name draws nothing.
     */
    @Composable
    fun Icon(name: String, modifier: Modifier = Modifier, fontSize: TextUnit, textColor: Color) {
        val glyph = findGlyph(name) ?: return
        val assets = LocalContext.current.assets
        val fontFamily = remember(assetPath) { FontFamily(Font(assetPath, assets)) }
        Text(
            text = glyph,
            modifier = modifier,
            color = textColor,
            fontSize = fontSize,
            fontFamily = fontFamily,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The web icon font; the bottom menu's default icon, the external link, is its only known glyph.
 */
object WebIconFont : IconFont("fonts/iconfont_web.ttf", mapOf("iconbianwaibulianjie1" to "\u2197"))

/**
 * The app icon font; the names of its glyphs are not known, so it finds none.
 */
object AppIconFont : IconFont("fonts/iconfont_app.ttf", emptyMap())

/**
 * The Remix icon font ("ri-" names); the names of its glyphs are not known, so it finds none.
 */
object RemixIconFont : IconFont("fonts/remixicon.ttf", emptyMap())
