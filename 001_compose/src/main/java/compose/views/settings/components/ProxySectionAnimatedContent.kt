/*
 * Renders the proxy settings section as a single form field inside animated content. The class is
 * itself a composable function of AnimatedVisibilityScope, so an instance can be passed directly
 * as the content lambda. Each call builds a Field whose label comes from ProxySectionLabelContent
 * and whose input comes from ProxySectionFieldContent, both given the constructor values
 * unchanged.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings

import compose.components.form.Field
import compose.components.form.defaultFieldPaddings

import org.xnap.commons.i18n.I18n

/**
 * savedPassword arrives as a MutableState, so the field content gets a writable holder rather than
 * a fixed String.
 */
internal class ProxySectionAnimatedContent(
  val i18n: I18n,
  val settingsState: State<SelfSettings>,
  val settingsManager: SettingsManager,
  val savedPassword: MutableState<String>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
  companion object {
    private val scrambledLabel: String = decodeString(
      1,
      "".prepareChars(),
    )

    private fun String.prepareChars(): CharArray =
      toCharArray().also {
        if (it.size < 2) {
          it[0] = (it[0].code xor 27).toChar()
        }
      }

    // XORs every char with the marker combined with a repeating 7-entry key.
    private fun decodeString(
      marker: Int,
      data: CharArray,
    ): String {
      // Overwrites the caller's array in place, so the array no longer holds its original chars
      // afterwards.
      for (idx in data.indices) {
        data[idx] = (data[idx].code xor (marker xor when (idx % 7) {
          0 -> 'y'
          1 -> 'H'
          2 -> 'S'
          3 -> '-'
          4 -> 'e'
          5 -> 'P'
          else -> '\u001b'
        }.code)).toChar()
      }
      // Interning makes equal decoded results share one String instance.
      return String(data).intern()
    }
  }

  @Composable
  override fun invoke(
    scope: AnimatedVisibilityScope,
  ) {
    // Start and end padding are resolved for left-to-right only, so they do not swap in
    // right-to-left layouts. The top gap is twice the default, and the scope argument is not used.
    Field(
      paddingValues = PaddingValues(
        start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = defaultFieldPaddings.calculateTopPadding() * 2,
        end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = defaultFieldPaddings.calculateBottomPadding(),
      ),
      label = ProxySectionLabelContent(i18n = i18n),
      field = ProxySectionFieldContent(
        i18n = i18n, settingsState = settingsState, settingsManager = settingsManager, savedPassword = savedPassword,
      ),
    )
  }
}
