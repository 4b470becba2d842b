/*
 * When invoked as a suspending action, starts an update through UpdateManager with the argument
 * false.
 */
package views

import com.jetbrains.toolbox.UpdateManager

internal class MainUpdateClick(private val updateManager: UpdateManager) {

    suspend operator fun invoke() {
        updateManager.update(false)
    }
}
