/*
 * Mutable data holder wrapping a single Long focus timestamp.
 */
package com.belsaro.games.data

data class SessionData(
    var appFocusTimestampMillis: Long
)
