/*
 * Shows the authenticating card inside an animated visibility scope and wires its troubleshooting
 * toggle to a mutable flag that the caller owns.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AuthenticatingCardContent(
    private val troubleshootingState: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        AuthenticatingCard(
            toggleTroubleshooting = remember(troubleshootingState) {
                ToggleTroubleshootingAction(troubleshootingState)
            },
        )
    }
}
