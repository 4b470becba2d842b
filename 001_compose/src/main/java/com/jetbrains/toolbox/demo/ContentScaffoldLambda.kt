/*
 * Builds a Material Scaffold with the given scaffold state and a snackbar host, and fills its
 * content with ContentPaddedLambda for the current screen. The saveable state holder is created
 * here, above the content, so each screen's saved state is kept when the content recomposes or the
 * screen changes.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo

import compose.navigation.Navigator

class ContentScaffoldLambda(
    private val scaffoldState: ScaffoldState,
    private val navigator: Navigator,
    private val endUserAgreementManager: EndUserAgreementManager,
    private val state: State<ModelJson>,
    private val updates: State<UpdateInfo>
) {
    @Composable
    operator fun invoke() {
        // rememberSaveableStateHolder keeps the same holder across recompositions of this invoke,
        // which is what lets per-screen state be restored.
        val holder = rememberSaveableStateHolder()
        Scaffold(
            scaffoldState = scaffoldState,
            snackbarHost = { SnackbarHostLambda(it) },
            content = { contentPadding ->
                ContentPaddedLambda(holder, navigator, endUserAgreementManager, state, updates)(contentPadding)
            }
        )
    }
}
