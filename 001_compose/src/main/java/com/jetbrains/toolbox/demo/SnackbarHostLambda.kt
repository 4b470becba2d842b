/*
 * Renders a SnackbarHost for the given state and draws each shown snackbar through
 * DismissableSnackbarLambda instead of the default snackbar.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable

internal object SnackbarHostLambda {
    @Composable
    operator fun invoke(state: SnackbarHostState) {
        SnackbarHost(
            hostState = state,
            snackbar = { DismissableSnackbarLambda(
                data = it,
            ) }
        )
    }
}
