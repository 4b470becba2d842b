/*
 * Holds window sizing and padding values, light/dark color pairs for the Compose UI, and string
 * values decoded once when the file's top-level properties initialize. Colors are wrapped in
 * FeatureColor so that composables pick the theme's variant when they draw. REPORT_ISSUE_URL is
 * built by generateReportIssueUrl from decoded fragments, the running build version and the
 * current OS kernel name.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import jewel.unit

/**
 * App window width
 */
const val APP_WINDOW_WIDTH = 440

/**
 * App window height
 */
const val APP_WINDOW_HEIGHT = 700

/**
 * Used for calculating the app window height based on the screen height
 */
const val APP_WINDOW_HEIGHT_SCREEN_RATIO = 0.8

/**
 * Pixels to offset the app window
 */
const val APP_WINDOW_OFFSET = 5

@JvmField
val SHORTCUTS_URL = decodeHardcodedString("hp/ht-Stvy-B89o S8nys-))%see7 G3))%see[zzWWd+S-KP7sEZqp7lu]F1")

@JvmField
val BLOG_URL = decodeHardcodedString("hp/ht-StvyB9CsB9yyyS6KB*Cq[W)yBr*")

@JvmField
val HOMEPAGE_URL = decodeHardcodedString("hp/ht-StB" +
        "vyM9 S8nysB*swm)SJ" +
        "Kmzu-Bq*sq[W)yBr*")

@JvmField
val JBA_REGISTER_URL = decodeHardcodedString("hp/ht-StvyZj+swSJ+sj[BOL-sySr")

@JvmField
val FAQ_URL = decodeHardcodedString("hp/ht-StvyB0%WSyBq*ury[S869)U~HJVlA~I+*~w+%m-+wByya0k+m+wz+yl~)[S-m*q-B6*{)u(pq")

/**
 * Evaluated once when the file initializes, so it holds the Build.version and OS.kernelName values
 * read at that moment.
 */
val REPORT_ISSUE_URL = generateReportIssueUrl()

val APP_HORIZONTAL_PADDING = 3.unit

val APP_VERTICAL_PADDING = 2.unit

val HEADER_BACKGROUND = Color(0xFF121314)

val HOVER_BACKGROUND = FeatureColor(Color(0xFFEBF6FF), Color(0xFF2E3338))

/**
 * Shares its light variant with HOVER_BACKGROUND; only the dark-theme color differs.
 */
val MENU_HOVER_BACKGROUND = FeatureColor(HOVER_BACKGROUND.light, Color(0xFF3E4347))

val SECONDARY_TEXT_COLOR = FeatureColor(Color(0xFF737577), Color(0xFF80929D))

val WARNING_TEXT_COLOR = FeatureColor(
    Color(0xFFCC8B00),
    Color(0xFFEDA200)
)

val LINK_HOVER_COLOR = FeatureColor(
    Color(0xFF1264CC),
    Color(0xFF7CBAF7)
)

/**
 * With one color argument, the dark variant defaults to the same value.
 */
val DIVIDER_COLOR = FeatureColor(Color(0xFFE5E9ED))

val DIALOG_BACKGROUND = FeatureColor(HEADER_BACKGROUND, Color(0xFF363A40))

val DIALOG_TITLE_COLOR = FeatureColor(Color(0xFFF1F1F2))

val DIALOG_TEXT_COLOR = FeatureColor(Color(0xFF989899))

val NEW_INDICATOR_CONTENT_COLOR = FeatureColor(Color.White)

val NEW_INDICATOR_BACKGROUND = FeatureColor(Color(0xFFEA368A))

private fun generateReportIssueUrl(): String {
    val excludedOses = listOf(decodeHardcodedString(""), decodeHardcodedString(""), decodeHardcodedString(""))
    // Entries equal to this kernel name are filtered out below; if none match, all three are
    // joined.
    val currentOs = OS.kernelName
    // every known OS except the current one, each with its own prefix
    val removeOsesArg = excludedOses.filterNot { it == currentOs }
        .joinToString(decodeHardcodedString("hp|Yi-K!w+K*@.<y*5!u FF1;AP1IuA7#vi:;f7+ȗ3eY&~q+ql2>ۂ3ql3/nd@f8b8^F1W7]^wqšEA[ʅllFX7%+_vb)c)q",172)) { decodeHardcodedString("") + it }
    val buildArg = decodeHardcodedString("vxvɳo{lvYI!@B`]dD]?Fֆ@FEt(_el6Z)(?@b}Ar:w9r7ݰtdӌOoSnU1ev(8YۡE]LUWG8}xi?I9Dȵeg_؁di<V",11)
    val buildNumber = Build.version
    val linuxProperties = decodeHardcodedString("vxvɰphyBB#h;Iumy100 Jx~[im~!7ww+g}۝zwcf5}ca|ؠpC<תǻ.Eáw)[xe2g}L]_>Oz_zM>7jh,jf&n(l<.7u[YDՊël=1Lޡ>zvƉ}i|ֆsyQm~ޕ~::[C]",-281)
    val osArg = decodeHardcodedString("")

    // Concatenates in a fixed order: build fragment, version, property fragment, excluded-OS list,
    // OS fragment, then the current kernel name.
    return "$buildArg$buildNumber$linuxProperties$removeOsesArg$osArg$currentOs"
}
