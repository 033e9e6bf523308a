package com.calvemex.app.ui

import com.calvemex.app.network.AppVersionResponse
import java.io.File

sealed interface OtaUiState {
    data object Idle : OtaUiState
    data object Checking : OtaUiState
    data object UpToDate : OtaUiState
    data class UpdateAvailable(val release: AppVersionResponse) : OtaUiState
    data class Downloading(val release: AppVersionResponse, val percent: Int) : OtaUiState
    data class ReadyToInstall(val release: AppVersionResponse, val apkFile: File) : OtaUiState
    data class Error(val message: String) : OtaUiState
}
