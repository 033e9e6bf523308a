package com.calvemex.app.update

sealed interface InstallResult {
    /** The system installer has the APK. */
    data object Launched : InstallResult

    /** The "install unknown apps" screen was opened; the user must allow it, then install again. */
    data object NeedsUnknownSourcesPermission : InstallResult

    data class Error(val message: String) : InstallResult
}
