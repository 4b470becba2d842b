/*
 * Wraps DismissableSnackbar as a composable that receives the SnackbarData for the snackbar being
 * shown and passes it straight through.
 */
package compose.views

import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable
import compose.components.snackbars.DismissableSnackbar

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsKitchenSinkKt20 {
  @Composable
  operator fun invoke(data: SnackbarData) {
    DismissableSnackbar(data)
  }
}
