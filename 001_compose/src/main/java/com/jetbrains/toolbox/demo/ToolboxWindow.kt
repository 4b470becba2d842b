/*
 * Keeps a single Compose desktop window that is built on demand, positioned near a given point or
 * the mouse, hidden with an optional delayed disposal, and rebuilt on the next show. Calls to
 * show() are queued on the Swing event thread: with no live window they call create(), otherwise
 * they either re-show the window or toggle it hidden. create() sizes the frame through
 * fitWindowIntoScreen and getDisplaySize, installs a focus listener that hides the window and
 * snapshots UI state, and mounts ToolboxWindowContent. hideWindow() hides the window at once and
 * schedules a job that disposes it and clears myWindow, focusListener and
 * composeApplicationWindow. savedState outlives each window, so saveable UI state comes back after
 * a rebuild.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import compose.ApplicationWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.navigation.Hotkey
import compose.navigation.Navigator
import compose.navigation.checkForUpdates
import compose.navigation.navigateBack
import compose.navigation.navigateToKitchenSink
import compose.navigation.navigateToSettings
import compose.navigation.quitApp
import java.awt.Color
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import jewel.JewelTheme
import jewel.darkTheme
import jewel.lightTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import navigation.NavigatorImpl
import navigation.Screen
import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18nFactory
import unnamed.APP_WINDOW_HEIGHT
import unnamed.APP_WINDOW_HEIGHT_SCREEN_RATIO
import unnamed.APP_WINDOW_WIDTH
import unnamed.DisposableSignalSubscription
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min

/**
 * onWindowShown and onWindowHidden are the only outward notifications; the managers are passed
 * straight through to the composed UI, and snackbarManager and settingsManager are also read here.
 */
class ToolboxWindow(
    private val onWindowShown: () -> Unit,
    private val onWindowHidden: () -> Unit,
    private val themeManager: ThemeManager,
    private val applicationManager: ApplicationManager,
    private val projectsManager: ProjectsManager<ApplicationManagerModelProjectEntry>,
    private val spaceProjectsManager: ProjectsManager<SpaceProjectEntry>,
    private val accountManager: AccountManager,
    private val updateManager: UpdateManager,
    private val diskUsage: ApplicationDiskUsage,
    private val osIntegrationManager: OSIntegrationManager,
    internal val snackbarManager: SnackbarManagerImpl,
    internal val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val feedjetManager: FeedjetManager,
    private val endUserAgreementManager: EndUserAgreementManager,
    private val resourceLoader: ExternalResourceLoader,
    private val statisticsManager: StatisticsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseInviteManager: EnterpriseInvitationManager,
    private val toolFreshnessManager: ToolFreshnessManager
    ): CoroutineScope {
    /**
     * Written by the focus-loss callback through performSave and passed into the next
     * SaveableStateRegistry. This lets rememberSaveable values survive a dispose and rebuild of
     * the window.
     */
    private val savedState: MutableMap<String, List<Any?>> = mutableMapOf()
    /**
     * Null means no live window, so show() calls create(). Set as the last step of create() and
     * cleared by the disposal job in hideWindow().
     */
    private var myWindow: ComposeWindow? = null
    /**
     * Point.zero acts as "no position known". fitWindowIntoScreen then anchors to the mouse's
     * screen corner instead.
     */
    private var lastKnownLocation: Point = Point.zero
    /**
     * Millisecond timestamp of the last show or focus-loss hide. show() compares against it for
     * its 250 ms guard on Windows.
     */
    private var lastShowStateChange: Long = 0
    private var focusListener: ToolboxWindowFocusListener? = null
    /**
     * The pending delayed disposal from hideWindow(). show() and a second hideWindow() cancel it,
     * so at most one is tracked.
     */
    private var closeWindowJob: Job? = null
    private var composeApplicationWindow: ComposeApplicationWindow? = null

    /**
     * Each read builds a new SupervisorJob on Dispatchers.IO. Bare launch calls in this class,
     * such as the update-check shortcut, therefore run on IO unless given another dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.IO

    /**
     * Called from show() inside SwingUtilities.invokeLater, so every AWT call here runs on the
     * event thread. Size and offset are computed first so the frame is created already fitted to
     * its screen.
     */
    fun create(initialScreen: Screen = Screen.Main) {
        val (windowSize, windowOffset) = fitWindowIntoScreen(lastKnownLocation)
        val uiSettings = settingsManager.settings.value.ui
        val window = ComposeWindow().apply {
            title = encodedStrings[12]
            // A failure to load the icon is logged and leaves the window without an icon; creation
            // continues.
            iconImage = try {
                ImageIO.read(Thread.currentThread().contextClassLoader.getResourceAsStream(encodedStrings[44]))
            } catch (e: Throwable) {
                Logger.error(e)
                null
            }
            isResizable = false
            // Decorations are dropped only off macOS and only when windowMode is off. In
            // windowMode the window keeps a normal frame.
            isUndecorated = !OS.isMac && !uiSettings.windowMode
            setSize(windowSize.width, windowSize.height)
            location = java.awt.Point(windowOffset.x, windowOffset.y)
            // The close button only hides the frame. The windowClosing listener below sends it
            // through hideWindow(), which owns disposal.
            defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
            // The AWT background is set to the theme's background color, so the frame matches the
            // theme before Compose draws its first frame.
            val backgroundColor = if (themeManager.isDarkTheme) darkTheme.background else lightTheme.background
            background = Color(backgroundColor.red, backgroundColor.green, backgroundColor.blue, backgroundColor.alpha)
        }
        // Seeded with savedState, so the composition restores what the previous window saved.
        val saveableStateRegistry = SaveableStateRegistry(savedState, SwipeableFilter)

        // The second callback hides the window, stamps lastShowStateChange so a show() within 250
        // ms on Windows is ignored, and merges the registry's current values into savedState for
        // the next create().
        focusListener = ToolboxWindowFocusListener(uiSettings.windowMode,
            {
                onWindowShown()
            },
            { window ->
                hideWindow(window)
                lastShowStateChange = System.currentTimeMillis()
                savedState.putAll(saveableStateRegistry.performSave())
            })

        window.apply {
            addWindowFocusListener(focusListener)
            addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent?) {
                    hideWindow(window)
                }
            })
            isAutoRequestFocus = true
            // pack() can resize the frame to its preferred size. The computed location and size
            // are therefore set again after the window becomes visible.
            pack()
        }
        if (OS.isMac) setupWindowPlatformSpecific(window, uiSettings.windowMode)
        val composeApplicationWindow = ComposeApplicationWindow(window, focusListener)
        // The preview handler runs shortcuts flagged isOnPreviewEvent before the content sees the
        // key. Other shortcuts go through the KeyEventHandler path.
        window.setContent(
            { composeApplicationWindow.onPreviewKeyEvent(it) },
            KeyEventHandler(composeApplicationWindow),
            content = {
                ToolboxWindowContent(saveableStateRegistry, initialScreen, composeApplicationWindow)
            })
        // Stored so the disposal job in hideWindow() can dispose it and drop the reference.
        this@ToolboxWindow.composeApplicationWindow = composeApplicationWindow
        window.isVisible = true
        window.setLocation(java.awt.Point(windowOffset.x, windowOffset.y))
        window.setSize(Dimension(windowSize.width, windowSize.height))
        window.toFront()
        setupWindowPlatformSpecific(window, uiSettings.windowMode)
        Logger.info(encodedStrings[16] + window.renderApi)
        // Assigned only after the frame is visible and configured, so show() never sees a
        // half-built window.
        myWindow = window
    }

    /**
     * Supplies the save registry and snackbar manager to the composition, picks the start screen,
     * and wires manager signals to navigation. It then renders the app inside the theme chosen by
     * themeManager.
     */
    @Composable
    fun ToolboxWindowContent(
        saveableStateRegistry: SaveableStateRegistry,
        initialScreen: Screen,
        composeApplicationWindow: ComposeApplicationWindow
    ) {
        CompositionLocalProvider(LocalSaveableStateRegistry provides (saveableStateRegistry), LocalSnackbarManager provides snackbarManager) {
            // Until the agreement is accepted, initialScreen is ignored and the agreement screen
            // is shown instead.
            val startScreen = if (endUserAgreementManager.accepted) initialScreen else Screen.EndUserAgreement
            val navigator = rememberSaveable {
                NavigatorImpl(startScreen, storageManager, onAfterTabChange = { tab ->
                    storageManager.storage.update { it.copy(selectedMainPageTab = tab) }
                })
            }
            // Keyed on startScreen, so navigation to the start screen happens on first composition
            // and again whenever a recomposition yields a different start screen.
            LaunchedEffect(startScreen) {
                navigator.navigate(startScreen)
            }
            val model by applicationManager.state.collectAsState()
            val settings = settingsManager.settings.collectAsState()
            // The lambda reads settings.value, so derivedStateOf recalculates I18n when the
            // language setting changes.
            val i18n by derivedStateOf(remember(settings) {
                { I18nFactory.getI18n(ToolboxWindow::class.java, settings.value.ui.language.locale) }
            })
            // Each subscription turns a manager signal into navigation. Modal action progress
            // pushes a ModalAction screen and its finish pops back. License, install-proposal and
            // enterprise-config signals push their own screens.
            DisposableSignalSubscription(ProxyCredentialsEffect(this@ToolboxWindow, navigator))
            DisposableSignalSubscription { settingsManager.onModalActionProgress { navigator.navigate(Screen.ModalAction(it)) } }
            DisposableSignalSubscription { settingsManager.onModalActionFinished { navigator.back() } }
            DisposableSignalSubscription {
                applicationManager.onAskToAcceptLicenseAgreement { navigator.navigate(Screen.LicenseAgreement(it)) }
            }
            DisposableSignalSubscription { feedjetManager.proposeInstallItem { navigator.navigate(Screen.ProposeInstall(it)) } }
            val updateStatus by updateManager.status.collectAsState()

            // Keyed on window and navigator, so recomposition does not register the same shortcuts
            // again. A rebuilt window gets a fresh set.
            remember(composeApplicationWindow, navigator) { ApplicationShortcuts(composeApplicationWindow, navigator, applicationManager) }

            val scaffoldState = rememberScaffoldState(snackbarHostState = rememberSaveable { SnackbarHostState() })
            // Called on every recomposition with the current host state, so snackbars shown
            // through the manager target this window's scaffold.
            snackbarManager.connect(scaffoldState.snackbarHostState)
            DisposableSignalSubscription {
                enterpriseInviteManager.candidateUserConfig { navigator.navigate(Screen.ProposeEnterpriseConfig(it)) }
            }

            JewelTheme(themeManager.isDarkTheme) {
                screen.App(
                    navigator, model, themeManager, applicationManager, updateManager, updateStatus,
                    osIntegrationManager,
                    feedjetManager,
                    accountManager, settingsManager, storageManager, diskUsage, resourceLoader, projectsManager, spaceProjectsManager, statisticsManager,
                    enterpriseConfigManager, enterpriseInviteManager,
                    composeApplicationWindow,
                    i18n,
                    toolFreshnessManager,
                    snackbarHostState = scaffoldState.snackbarHostState,
                    endUserAgreementManager = endUserAgreementManager,
                )
            }
        }
    }

    /**
     * Implements ApplicationWindow on top of a ComposeWindow. It keeps the shortcut list and sends
     * key events to it, and lets actions pause focus-loss hiding.
     */
    class ComposeApplicationWindow(
        appWindow: ComposeWindow,
        private val focusListener: ToolboxWindowFocusListener?
    ) : ApplicationWindow {
        /**
         * Nullable so dispose() can drop the frame; window then returns null.
         */
        private var _appWindow: ComposeWindow? = appWindow
        private val shortcuts = mutableListOf<Shortcut>()
        /**
         * Fallback handlers per key event type, used by onKeyEvent when no non-preview shortcut
         * claims a key.
         */
        override val defaultKeyAction: MutableMap<KeyEventType, (KeyEvent) -> Boolean> = mutableMapOf()

        init {
            // windowClosed fires after AWT disposal, such as the window.dispose() in hideWindow().
            // It clears the shortcuts and the frame reference.
            appWindow.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) {
                    dispose()
                }
            })
        }

        override val window: Frame?
            get() = _appWindow

        /**
         * Only valid before dispose(); once _appWindow is null, the !! throws
         * NullPointerException.
         */
        override val handle: Long
            get() = _appWindow!!.windowHandle

        fun dispose() {
            shortcuts.clear()
            _appWindow = null
        }

        /**
         * Only key-down events are handled, and only the first matching shortcut is considered. If
         * that first match is a non-preview shortcut, this returns false even when a later preview
         * shortcut matches the same hotkey.
         */
        fun onPreviewKeyEvent(key: KeyEvent): Boolean {
            if (key.type == KeyEventType.KeyDown) {
                val shortcut = shortcuts.firstOrNull { it.hotkey.matches(key) }
                if (shortcut != null && shortcut.isOnPreviewEvent) {
                    shortcut.action()
                    return true
                }
                return false
            }
            return false
        }

        /**
         * Key-down events try the first matching non-preview shortcut and otherwise fall back to
         * defaultKeyAction. Other event types, such as key-up, go straight to the fallback, which
         * returns false when no handler is registered.
         */
        fun onKeyEvent(key: KeyEvent): Boolean {
            if (key.type == KeyEventType.KeyDown) {
                val shortcut = shortcuts.firstOrNull { it.hotkey.matches(key) }
                if (shortcut != null && !shortcut.isOnPreviewEvent) {
                    shortcut.action()
                    return true
                }
                return defaultKeyAction[key.type]?.invoke(key) ?: false
            }
            return defaultKeyAction[key.type]?.invoke(key) ?: false
        }

        /**
         * Switches off the focus listener while action runs, so focus moves it causes do not hide
         * the window. The listener comes back on the Swing thread, after 200 ms on Windows.
         * Without a listener the action just runs.
         */
        override fun preventWindowFocusLoss(action: () -> Unit) {
            if (focusListener != null) {
                focusListener.enabled = false
                action()
                GlobalScope.launch(Dispatchers.Swing) {
                    if (OS.isWindows) {
                        delay(200)
                    }
                    focusListener.enabled = true
                }
            } else {
                action()
            }
        }

        /**
         * The returned Shortcut is the handle for removeShortcut(). Duplicate hotkeys are allowed,
         * and the earliest added one wins in both key passes.
         */
        override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit): Shortcut {
            val shortcut = Shortcut(hotkey, onPreviewEvent, action)
            shortcuts.add(shortcut)
            return shortcut
        }

        override fun removeShortcut(shortcut: Shortcut) {
            shortcuts.remove(shortcut)
        }
    }

    /**
     * Passes force = true, so this call skips the Windows guard and never toggles a visible window
     * hidden.
     */
    fun show(initialScreen: Screen = Screen.Main) {
        show(Point.zero, initialScreen, true)
    }

    /**
     * Shows the window or toggles it. For example, on Windows a focus-loss hide at t = 1000 ms
     * followed by a non-forced show at t = 1200 ms gives 200 < 250, so the call only logs and
     * returns.
     */
    fun show(position: Point = Point.zero, initialScreen: Screen = Screen.Main, force: Boolean = false) {
        val currentTime = System.currentTimeMillis()
        val timeSinceLastStateChange = currentTime - lastShowStateChange

        if (OS.isWindows && timeSinceLastStateChange < 250 && !force) {
            Logger.info(encodedStrings[28] + timeSinceLastStateChange + encodedStrings[20])
            return
        }

        lastShowStateChange = currentTime

        // A zero position keeps the previous location rather than clearing it.
        if (position != Point.zero) {
            lastKnownLocation = position
        }

        SwingUtilities.invokeLater {
            myWindow?.let {
                Logger.debug(encodedStrings[17])

                // Cancelling the pending disposal lets a window still inside its reuse timeout be
                // shown again with its composition intact.
                closeWindowJob?.cancel()
                closeWindowJob = null
                // A visible window with force = false is hidden, which makes repeated non-forced
                // calls act as a toggle.
                if (force || !it.isVisible) {
                    // The window is repositioned only when a location is known; otherwise it
                    // reappears where it was.
                    if (lastKnownLocation != Point.zero) {
                        val (windowSize, windowOffset) = fitWindowIntoScreen(lastKnownLocation)
                        it.setLocation(windowOffset.x, windowOffset.y)
                        it.setSize(windowSize.width, windowSize.height)
                    }
                    it.isVisible = true
                    it.toFront()
                    setupWindowPlatformSpecific(it, settingsManager.settings.value.ui.windowMode)
                    if (OS.isMac) NativeInteropMacOs.allowActivation()
                    onWindowShown()
                } else {
                    hideWindow(it)
                }
            } ?: run {
                if (OS.isMac) NativeInteropMacOs.allowActivation()
                create(initialScreen)
                if (!settingsManager.settings.value.ui.windowMode) {
                    onWindowShown()
                }
            }
        }
    }

    /**
     * Returns null when AWT gives no pointer info or throws, for example in a headless
     * environment.
     */
    private fun getMouseLocation(): Point? {
        return try {
            val pointerInfo = MouseInfo.getPointerInfo()
            pointerInfo?.location?.let { Point(it.x, it.y) }
        } catch (throwable: Throwable) {
            null
        }
    }

    /**
     * Returns the window size and a top-left offset clamped inside the screen's usable area. For
     * example, with location zero, a screen of (0,0,1920,1080) and a 40 px bottom inset: on
     * Windows the start point (1920,1080) clamps to x = 1920 − width and y = 1040 − height, the
     * bottom-right corner. Elsewhere the start point (1920,0) clamps to the top-right corner.
     */
    private fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
        // The mouse is consulted only when no location was given, and only to pick which screen to
        // use.
        val mouseLocation = if (location == Point.zero) getMouseLocation() else null
        val (rect, screenInsets) = if (location == Point.zero) {
            getDisplaySize(mouseLocation ?: Point.zero)
        } else {
            getDisplaySize(location)
        }

        val maxHeight = if (rect != null) {
            // The height is capped both by a fraction of the screen height and by a fixed maximum,
            // whichever is smaller. The width is always the fixed constant.
            min((rect.height * APP_WINDOW_HEIGHT_SCREEN_RATIO).toInt(), APP_WINDOW_HEIGHT)
        } else APP_WINDOW_HEIGHT

        val windowSize = IntSize(APP_WINDOW_WIDTH, maxHeight)

        // With no explicit location, the start point is the screen's bottom-right corner on
        // Windows and its top-right corner elsewhere. The clamping below then pulls it fully on
        // screen.
        val startPoint = if (location == Point.zero && rect != null) {
            if (OS.isWindows) {
                Point(rect.x + rect.width, rect.y + rect.height)
            } else {
                Point(rect.x + rect.width, rect.y)
            }
        } else {
            location
        }

        val constrainedPosition = if (rect != null) {
            val maxX = rect.x + rect.width - screenInsets.right - windowSize.width
            val minX = rect.x + screenInsets.left
            val constrainedX = startPoint.x.coerceIn(minX, maxX)

            val maxY = rect.y + rect.height - screenInsets.bottom - windowSize.height
            val minY = rect.y + screenInsets.top
            val constrainedY = startPoint.y.coerceIn(minY, maxY)

            IntOffset(constrainedX, constrainedY)
        } else {
            IntOffset(location.x, location.y)
        }

        Logger.info(encodedStrings[32] + windowSize + encodedStrings[2] + location + encodedStrings[15] + constrainedPosition)

        return windowSize to constrainedPosition
    }

    /**
     * A window that is already hidden is left alone. Otherwise any earlier disposal job is
     * replaced and the window is hidden and reported hidden right away. Disposal, and clearing all
     * per-window fields, happens in the job.
     */
    private fun hideWindow(window: ComposeWindow) {
        Logger.info(encodedStrings[33])

        if (!window.isVisible)  {
            return
        }

        closeWindowJob?.cancel()

        closeWindowJob = launch(Dispatchers.Swing) {
            val settings = settingsManager.settings.value
            if (!settings.ui.windowMode) {
                // Outside windowMode, disposal waits reuseWindowTimeoutMillis, with negative
                // values treated as 0. This leaves a window in which show() can cancel the job and
                // reuse the window.
                delay(max(settingsManager.settings.value.internal.reuseWindowTimeoutMillis, 0L))
            }
            Logger.debug(hideWindowStrings[1])
            try {
                // A failure while hiding or disposing is logged. The fields below are cleared
                // regardless, so the next show() builds a new window.
                window.isVisible = false
                window.dispose()
            } catch (e: Throwable) {
                Logger.error(e, hideWindowStrings[2])
            }
            // The listener belongs to this window only. It is detached and dropped, and create()
            // makes a new one.
            if (focusListener != null) {
                runCatching {
                    window.removeWindowFocusListener(focusListener)
                }
                focusListener = null
            }
            composeApplicationWindow?.dispose()
            composeApplicationWindow = null
            myWindow = null
            closeWindowJob = null
            // Runs as a child coroutine on IO after all references to the disposed window are
            // cleared.
            launch(Dispatchers.IO) {
                gcAfterDelay()
            }
        }
        window.isVisible = false
        onWindowHidden()
    }

    /**
     * Registers the hotkeys for one window and navigator: back, settings (with a statistics
     * event), kitchen sink only in SNAPSHOT builds, update check in this class's IO scope, and
     * quit.
     */
    private fun ApplicationShortcuts(
        composeWindow: ComposeApplicationWindow,
        navigator: Navigator,
        applicationManager: ApplicationManager
    ) {
        // Registered for the non-preview pass; the other shortcuts here use addShortcut's default
        // for onPreviewEvent.
        composeWindow.addShortcut(navigateBack, false) {
            navigator.navigateBack()
        }
        composeWindow.addShortcut(navigateToSettings) {
            statisticsManager.event(Counters.UI.SelfSettings, EventAction.Open + EventGenerator.Hotkey)
            navigator.navigate(Screen.Settings())
        }
        if (Build.isSNAPSHOT) {
            composeWindow.addShortcut(navigateToKitchenSink) {
                navigator.navigate(Screen.KitchenSink)
            }
        }
        composeWindow.addShortcut(checkForUpdates) {
            launch {
                applicationManager.checkForUpdates()
            }
        }
        composeWindow.addShortcut(quitApp) {
            myWindow?.let { hideWindow(it) } // disposes the window, and its shortcuts, once it is not reused
        }
    }

    /**
     * Looks at every configuration of every screen device. It picks the first whose bounds contain
     * the location, or the first overall when none does. Insets default to zero when the toolkit
     * returns none. For example, with screens (0,0,1920,1080) and (1920,0,2560,1440), the location
     * (2500,300) selects the second screen.
     */
    private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> {
        val graphicEnv = GraphicsEnvironment.getLocalGraphicsEnvironment()

        val all = graphicEnv.screenDevices.flatMap { device -> device.configurations.toList() }
        Logger.info(encodedStrings[43] + all.joinToString(transform = BoundsFormatter))

        val currentScreen = all.firstOrNull { it.bounds.contains(location.x, location.y) } ?: run {
            all.first()
        }

        val screenBounds: Rectangle? = currentScreen.bounds
        val screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(currentScreen) ?: Insets(0, 0, 0, 0)

        Logger.info(encodedStrings[3] + screenBounds + encodedStrings[31] + screenInsets + encodedStrings[41] + location)

        return screenBounds to screenInsets
    }

    /**
     * Both string lists are built once, when the companion is initialised, by running readChunk
     * against the two tables.
     */
    companion object {
        private val STRINGS_TABLE = intArrayOf(8, 116, 116, 66, 27, 84, 7)
        private val HIDE_WINDOW_TABLE = intArrayOf(105, 76, 33, 6, 120, 41, 121)

        private val encodedStrings: List<String> = ArrayList<String>(45).also {
            readChunk("", 13, 39, STRINGS_TABLE, it)
            readChunk("", 18, 31, STRINGS_TABLE, it)
        }

        private val hideWindowStrings: List<String> = ArrayList<String>(3).also {
            readChunk("", 47, 24, HIDE_WINDOW_TABLE, it)
        }

        // Entries after the first are each prefixed by a char holding their length.
        private fun readChunk(data: String, firstLength: Int, key: Int, table: IntArray, target: MutableList<String>) {
            // For example, with firstLength 3 and data of "abc", then a char with code 2, then
            // "de", the loop yields "abc" and "de". It stops once index reaches the end of data.
            var length = firstLength
            var index = 0
            while (true) {
                target.add(decode(key, data.substring(index, index + length).toCharArray(), table))
                index += length
                if (index >= data.length) {
                    break
                }
                length = data[index].code
                index++
            }
        }

        /**
         * Each char is XORed with key xor table[i % 7], so the mask repeats every seven
         * characters. A single-char input is first XORed with table[6] as well. The result is
         * interned, so equal strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray, table: IntArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor table[6]).toChar()
            }
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
