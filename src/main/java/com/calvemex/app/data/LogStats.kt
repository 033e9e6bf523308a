/*
 * Per-status counts of log entries, all zero by default.
 */
package com.calvemex.app.data

data class LogStats(
    val sending: Int = 0,
    val sent: Int = 0,
    val delivered: Int = 0,
    val failed: Int = 0
)
