/*
 * Renders the account's avatar from its full name and email, either of which may be null, at the
 * shared card icon size.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable

import compose.components.Avatar
import compose.components.layout.CARD_ICON_SIZE

class AccountAvatarContent(
    private val fullName: String?,
    private val email: String?,
) {
    @Composable
    operator fun invoke() {
        Avatar(
            name = fullName,
            email = email,
            iconSize = CARD_ICON_SIZE,
        )
    }
}
