/*
 * Drives the store screen through one StateFlow of UiState, which is seeded from values the engine
 * has stored and then changed by enrollment, catalog refreshes, installs and sign-out. Each action
 * first updates the state on the caller's thread when the UI needs instant feedback, then runs the
 * engine work on Dispatchers.IO and writes results back with atomic update calls. Refresh failures
 * first try the cached catalog for pure connectivity errors, then go through handle, which turns
 * errors into French user messages and returns to pairing on a 401. Install events from InstallBus
 * trigger quiet refreshes.
 */
package com.solravio.store

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View model of the store screen: exposes [UiState] and delegates the actual
 * work to [StoreEngine].
 */
class StoreViewModel(application: Application) : AndroidViewModel(application) {
    private val engine = StoreEngine(application)
    private val selfPackage = application.packageName

    /**
     * The initial state is built synchronously from what the engine's store holds, so an enrolled
     * device shows its label and channel before any network call; a missing server URL falls back
     * to defaultServer().
     */
    private val _state = MutableStateFlow(
        UiState(
            enrolled = engine.isEnrolled,
            serverUrl = engine.store.serverUrl() ?: defaultServer(),
            label = engine.store.label(),
            channel = engine.store.channel(),
        ),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Whether the app is currently allowed to install packages. */
    fun canInstall(): Boolean = engine.canInstall()
    fun selfPackage(): String = selfPackage

    /**
     * The InstallBus collector lives as long as viewModelScope; while not enrolled its refresh
     * calls return at once without touching the state.
     */
    init {
        // Already enrolled: load the catalog right away.
        if (_state.value.enrolled) refresh()
        // Re-read the catalog quietly whenever an install event arrives.
        viewModelScope.launch { InstallBus.events.collect { refresh(silent = true) } }
    }

    /** Hides the install-permission prompt. */
    fun dismissInstallPermission() = _state.update { it.copy(needsInstallPermission = false) }
    fun clearMessage() = _state.update { it.copy(message = null) }

    /** First pairing. On success the catalog is loaded immediately. */
    fun enroll(serverUrl: String, code: String, deviceName: String) {
        // Blank input is rejected before any network work, and enrolling is never set in that
        // case.
        if (code.isBlank() || deviceName.isBlank()) {
            _state.update { it.copy(message = "Saisissez le code et le nom de l'appareil.") }
            return
        }
        // The flag is raised before the coroutine starts so the UI reflects the pending pairing at
        // once; each of the three catch branches below lowers it again.
        _state.update { it.copy(enrolling = true) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                engine.enroll(serverUrl, code, deviceName)
                _state.update {
                    it.copy(
                        enrolled = true,
                        serverUrl = engine.store.serverUrl() ?: serverUrl,
                        enrolling = false,
                        label = engine.store.label(),
                        channel = engine.store.channel(),
                    )
                }
                // Start the periodic update worker.
                UpdateWorker.schedule(getApplication())
                // This must come after enrolled is set to true above, because refresh returns
                // early while the state says not enrolled.
                refresh()
            } catch (e: IllegalArgumentException) {
                // Validation issue: the engine's message explains it.
                _state.update { it.copy(enrolling = false, message = e.message) }
            } catch (e: ApiError) {
                // A 401 here means the pairing code was refused, so it is reported inline rather
                // than passed to handle, which would sign out instead.
                val message = when (e.status) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> "Code invalide, expiré ou déjà utilisé."
                    else -> e.message ?: "Erreur du serveur."
                }
                _state.update { it.copy(enrolling = false, message = message) }
            } catch (e: IOException) {
                _state.update {
                    it.copy(enrolling = false, message = "Serveur injoignable. Vérifiez la connexion Internet.")
                }
            }
        }
    }

    /** Sign out; the server URL is kept for the next enrollment. */
    fun signOut() {
        engine.signOut()
        // The state is rebuilt rather than copied, so every field except serverUrl goes back to
        // UiState's defaults.
        _state.update { UiState(enrolled = false, serverUrl = it.serverUrl) }
    }

    /**
     * Pull the catalog; when [silent], no loading indicator is shown and
     * connection errors keep the current message.
     */
    fun refresh(silent: Boolean = false) {
        // Refreshing before enrollment is a no-op, which is what makes the InstallBus listener
        // harmless on an unpaired device.
        if (!_state.value.enrolled) return
        // A silent refresh never raises loading, yet the success and error paths still set it to
        // false, so an ongoing visible load is also cleared.
        if (!silent) _state.update { it.copy(loading = true) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val snapshot = engine.refresh()
                _state.update {
                    it.copy(
                        loading = false,
                        channel = snapshot.channel,
                        rows = snapshot.rows,
                        storeUpdate = snapshot.storeUpdate,
                        offline = false,
                        hidden = snapshot.hidden,
                    )
                }
                // Sync the local inventory against the snapshot; failures are ignored.
                try {
                    // This runs only after the new catalog is published, and an IOException from
                    // it leaves that catalog on screen untouched.
                    engine.syncInventory(snapshot)
                } catch (e: IOException) {
                    // best effort
                }
            } catch (e: Exception) {
                // Connectivity failure: show the last known catalog instead of
                // an error, if there is one.
                if (e is IOException && e !is ApiError && e !is VerificationError &&
                    showCachedCatalog(silent)
                ) {
                    // Returning here skips handle, so an offline device with a cached catalog
                    // never sees the connection error message.
                    return@launch
                }
                handle(e, silent)
            }
        }
    }

    /**
     * Falls back to the last persisted catalog after a connectivity failure.
     * Returns false when there is nothing stored, so the regular error is
     * shown instead.
     */
    private fun showCachedCatalog(silent: Boolean): Boolean {
        // No cached snapshot means false, and refresh then falls through to the regular error
        // handling.
        val snapshot = engine.cachedSnapshot() ?: return false
        // storeUpdate is cleared and offline is set, so nothing from the live server stays mixed
        // into the cached view; in silent mode the current message is kept.
        _state.update {
            it.copy(
                loading = false,
                channel = snapshot.channel,
                rows = snapshot.rows,
                storeUpdate = null,
                message = if (silent) it.message else "Hors connexion : dernier catalogue connu.",
                offline = true,
                hidden = snapshot.hidden,
            )
        }
        return true
    }

    /**
     * Install [release] of [pkg]; the download progress is tracked per
     * package while it runs.
     */
    fun install(pkg: String, release: ReleaseInfo) {
        // Without install permission the prompt flag is set and no download starts; a later
        // InstallPermissionMissing from the engine sets the same flag.
        if (!engine.canInstall()) {
            _state.update { it.copy(needsInstallPermission = true) }
            return
        }
        // A package already in busy is ignored, so repeated taps never start two downloads of the
        // same package.
        if (_state.value.busy.containsKey(pkg)) return
        setBusy(pkg, 0)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Only publish progress when the whole percentage changes.
                var shown = -2
                // Progress is published only when the computed percent differs from the last one
                // published, so byte callbacks within the same percent do not cause state updates.
                engine.installRelease(pkg, release) { received, total ->
                    val percent = Core.percent(received, total)
                    if (percent != shown) {
                        shown = percent
                        setBusy(pkg, percent)
                    }
                }
                _state.update { it.copy(message = "Installation lancée. Suivez les éventuelles demandes d'Android.") }
            } catch (missing: InstallPermissionMissing) {
                _state.update { it.copy(needsInstallPermission = true) }
            } catch (e: Exception) {
                handle(e, silent = false)
            } finally {
                // The busy entry is removed on success, on failure and on a missing permission
                // alike, which allows the package to be installed again.
                _state.update { it.copy(busy = it.busy - pkg) }
            }
        }
    }

    /**
     * This is called from the IO coroutine; MutableStateFlow.update retries on contention, so
     * progress from several concurrent installs never overwrites another package's entry.
     */
    private fun setBusy(pkg: String, percent: Int) =
        _state.update { it.copy(busy = it.busy + (pkg to percent)) }

    private fun handle(e: Exception, silent: Boolean) {
        // 401: this device is no longer authorized on the server — back to pairing.
        if (e is ApiError && e.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The engine is signed out before the state is reset, just as in signOut, and
            // serverUrl is the only field carried over.
            engine.signOut()
            _state.update {
                UiState(
                    enrolled = false,
                    serverUrl = it.serverUrl,
                    message = "Cet appareil n'est plus autorisé. Demandez un nouveau code.",
                )
            }
            return
        }
        // Server and verification errors carry their own message.
        val server = e is ApiError || e is VerificationError
        // Server and verification errors are checked first and show their message even during a
        // silent refresh, while plain connection errors keep the current message when silent.
        when {
            server -> _state.update { it.copy(loading = false, message = e.message) }
            e is IOException -> _state.update {
                it.copy(loading = false, message = if (silent) it.message else "Connexion impossible. Réessayez plus tard.")
            }
            // Unexpected failure: show only the exception's class name.
            else -> _state.update { it.copy(loading = false, message = "Erreur inattendue : ${e.javaClass.simpleName}") }
        }
    }

    /** Server proposed when none is stored yet. */
    private fun defaultServer(): String = "https://store.example"

    /** Suggested default for the device name at enrollment. */
    fun deviceName(): String = Build.MODEL ?: "Appareil Android"
}
