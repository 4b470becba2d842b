package unnamed

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.sun.jna.Pointer
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The icon of the application in the system tray: a click on it shows the window where the pointer is (and tells
 * [action]); it shows the notifications that the services ask [services] for. Nothing is shown when not
 * [enabled] or when the system has no tray. The image is the placeholder resource /unnamed/tray-icon.png.
 * Its menu has one item, which quits the program through [exitGracefully].
 */
class TrayIcon(
    enabled: Boolean,
    private val themeManager: ThemeManager,
    private val services: UIGlobalState,
    private val window: ToolboxWindow,
    private val statisticsManager: StatisticsManager,
    private val action: () -> Unit,
) {
    /** The native tray icon that NativeInteropWin32 shows notifications on; null while there is none. */
    var trayIconPtr: Pointer? = null
        private set

    private val icon: java.awt.TrayIcon? = if (enabled && SystemTray.isSupported()) createIcon() else null

    init {
        services.launch {
            services.notificationRequests.collect { showNotification(it) }
        }
    }

    private fun createIcon(): java.awt.TrayIcon? = try {
        java.awt.TrayIcon(ImageIO.read(TrayIcon::class.java.getResource("/unnamed/tray-icon.png"))).apply {
            isImageAutoSize = true
            popupMenu = PopupMenu().apply {
                add(MenuItem(i18n.tr("Quit")).apply {
                    addActionListener { services.launch { exitGracefully(statisticsManager) } }
                })
            }
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.button != MouseEvent.BUTTON1) return
                    action()
                    window.show(Point(e.xOnScreen, e.yOnScreen))
                }
            })
            SystemTray.getSystemTray().add(this)
        }
    } catch (e: Exception) {
        Logger.warn(e) { "The tray icon could not be added" }
        null
    }

    private suspend fun showNotification(text: String) {
        if (OS.isWindows && trayIconPtr != null) {
            TrayIconNotifier(this).showNotification(text)
        } else {
            icon?.displayMessage(null, text, java.awt.TrayIcon.MessageType.NONE)
        }
    }

    /** Removes the icon from the tray. */
    fun dispose() {
        icon?.let { SystemTray.getSystemTray().remove(it) }
    }
}
