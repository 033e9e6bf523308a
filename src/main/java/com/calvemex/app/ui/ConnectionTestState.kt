package com.calvemex.app.ui

import com.calvemex.app.network.HealthResponse

sealed interface ConnectionTestState {
    data object Idle : ConnectionTestState
    data object Testing : ConnectionTestState
    data class Success(val health: HealthResponse) : ConnectionTestState
    data class Error(val message: String) : ConnectionTestState
}
