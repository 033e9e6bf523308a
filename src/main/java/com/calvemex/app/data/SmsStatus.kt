package com.calvemex.app.data

enum class SmsStatus(val apiValue: String) {
    PENDING("pending"),
    SENDING("sending"),
    SENT("sent"),
    DELIVERED("delivered"),
    FAILED("failed");

    companion object {
        // Unknown or null values fall back to PENDING.
        fun fromApiValue(value: String?): SmsStatus {
            // Matching ignores case, so "SENT" maps to SENT.
            return entries.firstOrNull { it.apiValue.equals(value, ignoreCase = true) } ?: PENDING
        }
    }
}
