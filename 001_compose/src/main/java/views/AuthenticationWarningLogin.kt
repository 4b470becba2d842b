/*
 * Wraps the account provider's suspending login as a callable action.
 */
package views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

internal class AuthenticationWarningLogin(private val jba: JetBrainsAccountProvider) {

    suspend operator fun invoke() {
        jba.login()
    }
}
