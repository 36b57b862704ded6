/*
 * Mutable data holder wrapping a single package name string.
 */
package com.belsaro.games.data

data class GameData(
    var packageName: String
)
