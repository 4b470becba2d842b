/*
 * Suspends while the account provider switches to the account given at construction, repeating
 * that same switch on every call.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

class SwitchAccountCoroutine(
    private val jba: JetBrainsAccountProvider,
    private val otherAccount: JetBrainsAccount,
) {
    suspend operator fun invoke() {
        jba.switchAccount(otherAccount)
    }
}
