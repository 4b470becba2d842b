/*
 * Shows a running action's progress as a loader with the title from its observed state, and a
 * cancel link that fades in and out; tapping the link calls cancel on the action.
 */
package compose.views.tools.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.LinkButton
import compose.components.Loader
import compose.components.decorations.FadeInOut
import jewel.unit

@Composable
fun InstallProgress(progress: ActionProgress) {
  val i18n = LocalI18n.current
  // Collecting the state flow recomposes this view on each new state, so the title and the cancel
  // link's visibility stay current.
  val state by progress.state.collectAsState()

  Loader {
    Text(state.title)

    // Offered only while the action can still be cancelled and has not been yet
    FadeInOut(state.isCancelable && !progress.state.value.isCanceled) {
      Row {
        // Separates the cancel link from the title text.
        Spacer(Modifier.width(2.5.unit))

        LinkButton(i18n.tr(""), { progress.cancel() })
      }
    }
  }
}
