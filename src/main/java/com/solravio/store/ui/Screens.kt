/*
 * Renders the whole store interface in Compose from one state object collected from the view
 * model. Until the device is enrolled it shows an enrollment form, and after that a scrolling
 * catalog of app cards. User actions go out as callbacks, either to the view model (enroll,
 * install, refresh, sign out) or to the host (launch a package, open install settings), so these
 * composables keep only transient UI state such as typed text and open dialogs. Install progress
 * arrives as a map from package name to a number, and each card swaps its button for a progress
 * row while its package has an entry.
 */
package com.solravio.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.solravio.store.AppRow
import com.solravio.store.AppState
import com.solravio.store.ReleaseInfo
import com.solravio.store.StoreViewModel

/** Top-level navigation: enrollment wall first, then the catalog. */
@Composable
fun StoreApp(
    vm: StoreViewModel,
    onOpenInstallSettings: () -> Unit,
    onLaunch: (String) -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // screen recomposes from the newest state only while it is visible.
    val state by vm.state.collectAsStateWithLifecycle()
    // Saved across configuration changes, so the help dialog stays open after rotation; the top
    // bar's menu flag uses plain remember and does not survive.
    var showHelp by rememberSaveable { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect is keyed on the message text, and showSnackbar suspends until the snackbar is
    // dismissed or times out. Only then is clearMessage called. If a different message replaces
    // this one while it is showing, the effect is cancelled and restarted, so clearMessage is
    // never called for the replaced one.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showSnackbar(it)
            vm.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            TopBar(
                enrolled = state.enrolled,
                onRefresh = { vm.refresh() },
                onHelp = { showHelp = true },
                onSignOut = vm::signOut,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Enrollment gates the catalog: CatalogScreen is not composed at all while
            // state.enrolled is false.
            if (!state.enrolled) {
                // The server address comes from state and passes straight through to onEnroll; the
                // form has no field for editing it.
                EnrollScreen(
                    server = state.serverUrl,
                    defaultName = vm.deviceName(),
                    busy = state.enrolling,
                    onEnroll = vm::enroll,
                )
            } else {
                // selfPackage lets the catalog find the store's own install progress in busy under
                // the same kind of key as any catalog app.
                CatalogScreen(
                    label = state.label,
                    channel = state.channel,
                    loading = state.loading,
                    offline = state.offline,
                    hidden = state.hidden,
                    storeUpdate = state.storeUpdate,
                    rows = state.rows,
                    busy = state.busy,
                    selfPackage = vm.selfPackage(),
                    onInstall = vm::install,
                    onLaunch = onLaunch,
                )
            }
        }
    }

    // The dialog is declared outside the Scaffold, so it overlays either screen. The confirm
    // button calls dismissInstallPermission before onOpenInstallSettings, so the dialog is already
    // being closed when the host leaves for system settings.
    if (state.needsInstallPermission) {
        AlertDialog(
            onDismissRequest = vm::dismissInstallPermission,
            title = { Text("Autorisation requise") },
            text = {
                Text(
                    "Pour lancer les installations, autorisez JDStore à installer des " +
                        "applications : vous allez être redirigé vers les paramètres Android.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.dismissInstallPermission()
                    onOpenInstallSettings()
                }) { Text("Ouvrir les paramètres") }
            },
            dismissButton = {
                TextButton(onClick = vm::dismissInstallPermission) { Text("Plus tard") }
            },
        )
    }

    // Help is available whether or not the device is enrolled, because the Aide button in TopBar
    // is always shown.
    if (showHelp) HelpDialog(onClose = { showHelp = false })
}

/**
 * The title bar shows Actualiser and Menu only when enrolled, and Aide in every state. Menu opens
 * a confirmation dialog, and only its confirm button calls onSignOut.
 */
@Composable
private fun TopBar(
    enrolled: Boolean,
    onRefresh: () -> Unit,
    onHelp: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Local and unsaved, so an open sign-out confirmation closes on rotation or whenever TopBar
    // leaves the composition.
    var menu by remember { mutableStateOf(false) }
    TopAppBar(
        title = { Text("JDStore") },
        actions = {
            if (enrolled) {
                // Refreshing is offered only after enrollment, when there is a catalog to reload.
                TextButton(onClick = onRefresh) { Text("Actualiser") }
            }
            TextButton(onClick = onHelp) { Text("Aide") }
            if (enrolled) {
                TextButton(onClick = { menu = true }) { Text("Menu") }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
    // Each button resets menu first, so the dialog closes whether or not onSignOut changes the
    // enrolled state.
    if (menu) {
        AlertDialog(
            onDismissRequest = { menu = false },
            title = { Text("JDStore") },
            text = {
                Text(
                    "Désenrôler cet appareil ? Vous devrez à nouveau saisir un code " +
                        "d'enrôlement pour continuer.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    menu = false
                    onSignOut()
                }) { Text("Désenrôler") }
            },
            dismissButton = { TextButton(onClick = { menu = false }) { Text("Annuler") } },
        )
    }
}

/**
 * Collects an enrollment code and a device name, then hands both to onEnroll together with the
 * server address it was given.
 */
@Composable
private fun EnrollScreen(
    server: String,
    defaultName: String,
    busy: Boolean,
    onEnroll: (server: String, code: String, name: String) -> Unit,
) {
    // Both fields survive configuration changes. name is seeded from defaultName only when first
    // composed, so a later defaultName does not overwrite what the user typed.
    var code by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf(defaultName) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Associer cet appareil", style = MaterialTheme.typography.headlineSmall)
        Text(
            "JDStore est un magasin privé. Demandez un code d'enrôlement à la " +
                "personne qui gère le magasin, saisissez-le ci-dessous, puis donnez " +
                "un nom à ce téléphone.",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("Code d'enrôlement") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Nom de cet appareil") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while busy, which prevents a second enroll call during one that is in progress.
        // Code and name are passed exactly as typed, with no trimming or emptiness check at this
        // level.
        Button(
            enabled = !busy,
            onClick = { onEnroll(server, code, name) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "Association…" else "Associer") }

        Text(
            "Données conservées par le serveur : le nom saisi, le modèle et la " +
                "version d'Android, la liste des applications du magasin installées et " +
                "les résultats d'installation. Rien d'autre.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
}

/**
 * Builds one lazy list in a fixed order: a header, an optional store-update card, then either an
 * empty-catalog line or one AppCard per row. Both cards look up progress in busy by package name.
 */
@Composable
private fun CatalogScreen(
    label: String,
    channel: String,
    loading: Boolean,
    offline: Boolean,
    hidden: Int,
    storeUpdate: ReleaseInfo?,
    rows: List<AppRow>,
    busy: Map<String, Int>,
    selfPackage: String,
    onInstall: (String, ReleaseInfo) -> Unit,
    onLaunch: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column {
                // Each header line appears only when it has content. A blank label or channel, or
                // a hidden count of zero, produces no line.
                if (label.isNotBlank()) {
                    Text("Bonjour $label", style = MaterialTheme.typography.titleMedium)
                }
                if (channel.isNotBlank()) {
                    Text(
                        "Canal : $channel",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
                if (offline) {
                    Text(
                        "Hors connexion : dernier catalogue connu.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // For example, hidden = 3 shows "3 application(s) …"; apps counted here never
                // appear in rows.
                if (hidden > 0) {
                    Text(
                        "$hidden application(s) du serveur ne figurent pas dans la " +
                            "liste de confiance signée par Acme et sont masquées.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The loading bar lives inside the header item, so it scrolls with the list
                // instead of staying pinned.
                if (loading) {
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }

        // Update card for the store app itself, above the catalog entries.
        if (storeUpdate != null) {
            item {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Mise à jour de JDStore", style = MaterialTheme.typography.titleMedium)
                        Text("Version ${storeUpdate.versionName} disponible.")
                        // null shows the update button and any value shows progress, the same rule
                        // catalog rows follow through ProgressOrButton.
                        ProgressOrButton(
                            progress = busy[selfPackage],
                            label = "Mettre à jour JDStore",
                            onClick = { onInstall(selfPackage, storeUpdate) },
                        )
                    }
                }
            }
        }

        // While loading with no rows, only the progress bar shows. The empty message appears once
        // loading is false and rows is still empty.
        if (rows.isEmpty() && !loading) {
            item {
                Text("Aucune application dans le catalogue.")
            }
        }
        // Keying by package name keeps each card's identity when rows reorder. Package names must
        // be unique within rows, because LazyColumn rejects duplicate keys.
        items(rows, key = { it.app.packageName }) { row ->
            AppCard(
                row = row,
                progress = busy[row.app.packageName],
                onInstall = onInstall,
                onLaunch = onLaunch,
            )
        }
    }
}

/**
 * Picks the version text and the action from row.state: install for a missing app, launch for a
 * current one, and both update and launch when a newer release exists.
 */
@Composable
fun AppCard(
    row: AppRow,
    progress: Int?,
    onInstall: (String, ReleaseInfo) -> Unit,
    onLaunch: (String) -> Unit,
) {
    val app = row.app
    val release = app.release
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(app.displayName, style = MaterialTheme.typography.titleMedium)
            if (app.description.isNotBlank()) {
                Text(app.description, style = MaterialTheme.typography.bodyMedium)
            }
            // This when is used as a value and has no else branch, so it must cover every AppState
            // value; a new value would stop this from compiling.
            val versionLine = when (row.state) {
                AppState.NOT_INSTALLED -> "Version ${release.versionName}"
                AppState.UP_TO_DATE -> "À jour (${release.versionName})"
                AppState.UPDATE_AVAILABLE -> "Mise à jour disponible : ${release.versionName}"
            }
            Text(
                versionLine,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            // Up-to-date apps show no changelog, since the user has nothing new to read about.
            if (release.changelog.isNotBlank() && row.state != AppState.UP_TO_DATE) {
                Text(release.changelog, style = MaterialTheme.typography.bodySmall)
            }

            when (row.state) {
                AppState.NOT_INSTALLED -> ProgressOrButton(
                    progress = progress,
                    label = "Installer",
                    onClick = { onInstall(app.packageName, release) },
                )
                AppState.UP_TO_DATE -> OutlinedButton(onClick = { onLaunch(app.packageName) }) { Text("Lancer") }
                // An update in progress hides Lancer because the check is on progress, so the app
                // cannot be launched while its new version is being installed.
                AppState.UPDATE_AVAILABLE -> Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ProgressOrButton(
                        progress = progress,
                        label = "Mettre à jour",
                        onClick = { onInstall(app.packageName, release) },
                    )
                    if (progress == null) {
                        OutlinedButton(onClick = { onLaunch(app.packageName) }) { Text("Lancer") }
                    }
                }
            }
        }
    }
}

/** A button, replaced by a progress display while [progress] is set; a negative value shows an indeterminate spinner. */
@Composable
private fun ProgressOrButton(progress: Int?, label: String, onClick: () -> Unit) {
    // For progress = 42, the bar is filled to 0.42 with "42 %" beside it. For any negative value,
    // such as -1, a spinner and "Téléchargement…" show instead.
    if (progress == null) {
        Button(onClick = onClick) { Text(label) }
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (progress >= 0) {
                // The lambda form reads progress when the bar is drawn. weight(1f) lets the bar
                // take whatever width the percentage text leaves in the row.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.weight(1f),
                )
                Text("$progress %")
            } else {
                CircularProgressIndicator(Modifier.height(24.dp))
                Text("Téléchargement…")
            }
        }
    }
}

/**
 * Shows static help text only. Tapping outside the dialog and pressing OK both call onClose, which
 * in StoreApp resets showHelp.
 */
@Composable
private fun HelpDialog(onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("JDStore") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Entrée du magasin privé Acme Software.")
                Text("• Les applications affichées sont choisies par votre administrateur.")
                Text(
                    "• « Installer » télécharge la version approuvée, la vérifie " +
                        "(empreinte, certificat, signature) puis lance l'installation Android.",
                )
                Text(
                    "• « Lancer » ouvre l'application directement depuis JDStore.",
                )
                Text(
                    "Findroid : afficher le référentiel du dépôt Jellyfin, puis installer Findroid.",
                )
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("OK") } },
    )
}
