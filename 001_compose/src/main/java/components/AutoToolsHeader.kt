/*
 * Builds the header for the automatically installed tools column, showing how many there are and a
 * translated title.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Storage

import org.xnap.commons.i18n.I18n

@Composable
internal fun AutoToolsHeader(
  model: ModelJson,
  enforcedAutoToolsVisibility: MutableState<Boolean?>,
  storage: State<Storage>,
  i18n: I18n
) {
  ColumnHeader(
    count = model.auto.size,
    displayIndicators = enforcedAutoToolsVisibility.value?.not() ?: !storage.value.displayAutomaticallyInstalledTools,
    content = { AutoToolsHeaderTitle(i18n) }
  )
}
