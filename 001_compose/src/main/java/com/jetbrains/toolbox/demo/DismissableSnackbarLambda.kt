/*
 * Wraps DismissableSnackbar in an object that can be called like a composable function to render a
 * snackbar's data.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composable

import compose.components.snackbars.DismissableSnackbar

internal object DismissableSnackbarLambda {
    @Composable
    operator fun invoke(data: SnackbarData) {
        DismissableSnackbar(data = data)
    }
}
