/*
 * Starts a JetBrains Account login from the UI by recording a mouse-triggered login event in
 * statistics and then suspending on the provider's login.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.manager.StatisticsManager

class LoginCoroutine(
    private val statisticsManager: StatisticsManager,
    private val jba: JetBrainsAccountProvider,
) {
    suspend operator fun invoke() {
        // The event is sent before login begins, so it is recorded even if login later fails or is
        // cancelled.
        statisticsManager.event(
            category = Counters.UI.JetBrainsAccount,
            action = EventAction.Login + EventGenerator.Mouse,
        )
        jba.login()
    }
}
