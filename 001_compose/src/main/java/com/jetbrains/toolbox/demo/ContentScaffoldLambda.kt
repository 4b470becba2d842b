package com.jetbrains.toolbox.demo

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo

import navigation.NavigatorImpl

class ContentScaffoldLambda(
    private val scaffoldState: ScaffoldState,
    private val navigator: NavigatorImpl,
    private val toolboxWindow: ToolboxWindow,
    private val state: State<ModelJson>,
    private val updates: State<UpdateInfo>
) {
    @Composable
    operator fun invoke() {
        val holder = rememberSaveableStateHolder()
        Scaffold(
            scaffoldState = scaffoldState,
            snackbarHost = { SnackbarHost(it) },
            content = { contentPadding ->
                ContentPaddedLambda(holder, navigator, toolboxWindow, state, updates)(contentPadding)
            }
        )
    }
}
