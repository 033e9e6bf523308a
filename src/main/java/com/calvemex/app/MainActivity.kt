/*
 * Builds the app's UI. The activity wraps SmsServerRoot in the theme. SmsServerRoot collects the
 * view model's state flows, asks once on entry for any missing runtime permissions, and shows
 * snackbar messages as they arrive. The bottom bar sets a tab index that picks the dashboard, logs
 * or settings screen, and each screen gets plain state values plus callbacks bound directly to
 * view model methods. Permission state is checked again after every permission dialog, so the
 * dashboard shows what is still missing.
 */
package com.calvemex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calvemex.app.ui.DashboardScreen
import com.calvemex.app.ui.LogsScreen
import com.calvemex.app.ui.MainViewModel
import com.calvemex.app.ui.SettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SmsServerTheme {
                // Scaffold's inner padding goes to the Box so SmsServerRoot stays clear of the
                // scaffold's bars. Its content is centred within the remaining area.
                Scaffold { padding ->
                    Box(
                        modifier = Modifier.padding(padding),
                        contentAlignment = Alignment.Center
                    ) {
                        SmsServerRoot()
                    }
                }
            }
        }
    }
}

/**
 * TopAppBar is experimental in Material3, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmsServerRoot(
    viewModel: MainViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Each flow is collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the screens that read it.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val logs by viewModel.logs.collectAsStateWithLifecycle()
    val stats by viewModel.stats.collectAsStateWithLifecycle()
    val sims by viewModel.sims.collectAsStateWithLifecycle()
    val serviceState by viewModel.serviceState.collectAsStateWithLifecycle()
    val connectionTestState by viewModel.connectionTestState.collectAsStateWithLifecycle()
    val otaState by viewModel.otaState.collectAsStateWithLifecycle()

    val snackbarHostState = remember { SnackbarHostState() }
    var selectedTab by remember { mutableIntStateOf(0) }

    // Built once per composition. From API 33 (TIRAMISU) the list has three entries; below that it
    // has two, because POST_NOTIFICATIONS is only requested at runtime from API 33.
    val requiredPermissions = remember {
        buildList {
            add(Manifest.permission.SEND_SMS)
            add(Manifest.permission.READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Computed at first composition and afterwards changed only by the launcher callback below.
    var missingPermissions by remember {
        mutableStateOf(
            requiredPermissions.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            },
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The callback's result map is ignored and every required permission is checked against
        // the system again. For example, if SEND_SMS was already granted and READ_PHONE_STATE was
        // requested and denied, the list becomes just READ_PHONE_STATE.
        missingPermissions = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        // The SIM list is reloaded after every dialog result, whether or not anything was granted.
        viewModel.refreshSims()
    }

    // Keyed on Unit, so it runs once when SmsServerRoot enters composition and asks only for what
    // is missing. Nothing is launched when all permissions are held.
    LaunchedEffect(Unit) {
        if (missingPermissions.isNotEmpty()) {
            permissionLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so collection pauses
        // and messages appear one at a time in arrival order.
        viewModel.snackbarMessages.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.app_name)) })
        },
        bottomBar = {
            NavigationBar {
                // The position in this list is the tab index: 0 dashboard, 1 logs, 2 settings. The
                // when below looks up NavTab.entries by that same index, so both orders must
                // match.
                listOf(
                    Icons.Rounded.Home to R.string.tab_dashboard,
                    Icons.Rounded.History to R.string.tab_logs,
                    Icons.Rounded.Settings to R.string.tab_settings,
                ).forEachIndexed { index, (icon, labelRes) ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(stringResource(labelRes)) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // selectedTab only ever takes indices 0 to 2 from the three-item bar, which matches
            // the three enum entries.
            when (NavTab.entries[selectedTab]) {
                NavTab.DASHBOARD -> DashboardScreen(
                    settings = settings,
                    stats = stats,
                    sims = sims,
                    serviceState = serviceState,
                    otaState = otaState,
                    missingPermissions = missingPermissions,
                    onRequestPermissions = { permissionLauncher.launch(requiredPermissions.toTypedArray()) },
                    onToggleServer = viewModel::toggleService,
                    onRefreshSims = viewModel::refreshSims,
                    onRestartServer = viewModel::restartService,
                    onStopAllSending = viewModel::stopService,
                    onResendPending = viewModel::retryAllFailed,
                    onInstallUpdate = viewModel::installDownloadedApk,
                    onPollNow = viewModel::pollNow,
                    onSendTestSms = viewModel::sendLocalTestSms,
                )

                NavTab.LOGS -> LogsScreen(
                    logs = logs,
                    failedCount = stats.failed,
                    onResendOne = viewModel::retryLog,
                    onDeleteOne = viewModel::deleteLog,
                    onClearAll = viewModel::clearLogs,
                )

                NavTab.SETTINGS -> SettingsScreen(
                    settings = settings,
                    sims = sims,
                    connectionTestState = connectionTestState,
                    otaState = otaState,
                    onSaveSettings = viewModel::saveSettings,
                    onTestConnection = viewModel::testConnection,
                    onResetTestState = viewModel::resetConnectionTestState,
                    onCheckUpdates = { viewModel.checkForUpdates(false) },
                    onDownloadUpdate = viewModel::downloadAndInstallUpdate,
                    onInstallUpdate = viewModel::installDownloadedApk,
                )
            }
        }
    }
}
