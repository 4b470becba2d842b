/*
 * Tracks the account providers and their accounts and keeps the accounts' user info in a JSON
 * file. At construction, a Space provider is built for each Space account already in the file;
 * then stored accounts are handed to the providers, and every later change of the accounts flow is
 * written back. A background task asks each account's provider to refresh it. Registering or
 * unregistering a provider updates the provider flow and reloads the file. Deep links go to the
 * first provider that claims them.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.remove
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceConfig
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.net.URI
import org.tinylog.kotlin.Logger

class AccountManagerImpl(
  private val accountsFile: File,
  private val providerManagers: List<AccountProviderManager<out AccountProvider<out Account>, *>>,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  internal val notifications: Notifications,
  internal val uiGlobalState: UIGlobalState
) : AccountManager, CoroutineScope {

  /**
   * SupervisorJob keeps one failed launch from cancelling the others; IO suits the blocking file
   * calls.
   */
  override val coroutineContext = SupervisorJob() + Dispatchers.IO

  /**
   * Reads the file while the object is constructed. The fallback provider is last, so loadAccounts
   * tries it after every Space provider.
   */
  private val _providers = MutableStateFlow(getExistingSpaceProviders() + FallbackAccountProvider())

  override val providers = _providers.asStateFlow()

  /**
   * Keeps loadAccounts and storeAccounts from reading and writing the file at the same time.
   */
  private val accountFileMutex = Mutex()

  internal val _loggedIn: MutableSharedFlow<Unit> = MutableSharedFlow()

  override val loggedIn: SharedFlow<Unit> = _loggedIn.asSharedFlow()

  // All accounts of all registered providers, following changes of the provider list
  @OptIn(ExperimentalCoroutinesApi::class)
  override val accounts: StateFlow<List<Account>> = _providers
    .flatMapLatest { providerList ->
      flow { emitAccounts(providerList, this@AccountManagerImpl) }
    }
    .stateIn(this, SharingStarted.Eagerly, emptyList())

  init {
    // Loading runs before collection starts. collectLatest cancels a pending store when a newer
    // list arrives.
    launch {
      loadAccounts()
      accounts.collectLatest {
        storeAccounts(it)
      }
    }
    // Each run walks the account list as it is at that moment.
    backgroundTaskScheduler.schedule {
      accounts.value.forEach { account ->
        account.provider.refreshIfNeeded(account)
      }
    }
  }

  private fun getExistingSpaceProviders(): List<AccountProvider<out Account>> {
    // Without a Space provider manager, no providers are built from the file.
    val spaceAccountProviderManager = providerManagers.filterIsInstance<SpaceAccountProviderManager>().firstOrNull() ?: return emptyList()
    val accountsJson = loadAccountsJson()
    return accountsJson
      .accounts
      .filterIsInstance<SpaceAccountInfo>()
      .map { spaceAccountProviderManager.createProvider(SpaceInstanceConfig(it.instanceUrl)) }
  }

  /**
   * An empty file, a missing file or a parse failure gives an empty AccountsJson instead of an
   * exception.
   */
  private fun loadAccountsJson() = try {
    accountsFile.readText().ifEmpty { null }?.let { jsonx.decodeFromString<AccountsJson>(it) } ?: AccountsJson()
  } catch (t: Throwable) {
    Logger.warn("Unable to load accounts file: ${t.message}")
    AccountsJson()
  }

  private suspend fun loadAccounts() {
    accountFileMutex.withLock {
      val accountsJson = loadAccountsJson()
      val allProviders = _providers.value
      accountsJson.accounts.forEach { userInfo ->
        if (allProviders.fold(false) { success, provider ->
            if (!success) {
              provider.loadAccount(userInfo) != null
            }
            else {
              provider.removeAccount(userInfo)
              true
            }
          }) {
          return@forEach
        }
        else {
          Logger.warn("Was unable to find any AccountProvider for user: $userInfo")
        }
      }
    }
  }

  internal suspend fun storeAccounts(accounts: List<Account>) {
    accountFileMutex.withLock {
      // Nothing is created when there are no accounts and no file. An existing file is still
      // overwritten with an empty list.
      if (accounts.isEmpty() && !accountsFile.exists()) {
        Logger.info("No accounts")
        return
      }
      Logger.info("Storing accounts: ${accounts.joinToString { account -> "\n\t${account.userInfo}" }}")
      // Writes with accountJson, which leaves out defaults and nulls, while loading uses jsonx.
      accountsFile.writeText(
        accountJson.encodeToString(
          AccountsJson(
            accounts = accounts.map { it.userInfo }
          )
        )
      )
    }
  }

  override fun registerProvider(provider: AccountProvider<out Account>) {
    _providers.updateInPlace(provider)
    Logger.info("Registering provider: $provider")
    // Reloads the file so the new provider can take its stored accounts before ready is called.
    launch {
      loadAccounts()
      provider.ready()
    }
  }

  override fun unregisterProvider(provider: AccountProvider<out Account>) {
    _providers.remove {
      it == provider
    }
    launch {
      val accounts = accounts.value
      // accounts.value may still hold the removed provider's accounts, so they are filtered out
      // before storing.
      val remainingAccounts = accounts.filter {
        it.provider != provider
      }
      storeAccounts(remainingAccounts)
      loadAccounts()
    }
  }

  // Please don't delete this
  @Suppress("unused")
  override fun registerSpaceProvider(domainUrl: String): SpaceAccountProvider = (providerManagers.filterIsInstance<SpaceAccountProviderManager>()
    .first()).createProvider(SpaceInstanceConfig(domainUrl)).also {
    // The new provider is registered before it is returned.
    registerProvider(it)
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  // deep link handling
  ///////////////////////////////////////////////////////////////////////////////////////////

  override fun canHandle(uri: URI) = providers.value.any { it.canHandle(uri) }

  override suspend fun handle(uri: URI) {
    // Only the first provider that claims the URI tries it. A null result from tryHandle is logged
    // as unhandled.
    val handled = providers.value.firstOrNull {
      it.canHandle(uri)
    }?.tryHandle(uri)
    if (handled == null) {
      Logger.warn("None of the account providers could handle $uri")
    }
  }

  companion object {
    @OptIn(ExperimentalSerializationApi::class)
    private val accountJson = Json {
      // Unknown keys are ignored, so extra fields in a file do not fail decoding with this
      // instance.
      encodeDefaults = false
      explicitNulls = false
      ignoreUnknownKeys = true
    }
  }
}
