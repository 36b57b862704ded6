package com.belsaro.games.helpers

/**
 * The path begins with a slash and SERVERURL has none at the end, so concatenation gives one
 * separator.
 */
class Settings {
    companion object {
        // Backend Settings
        const val SERVERURL = "https://games-api.example"

        // Statistic Data Settings
        const val SUBMITSTATISTICDATAURI = "/statistic/submit"
    }
}
