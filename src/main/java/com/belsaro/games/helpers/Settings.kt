package com.belsaro.games.helpers

/**
 * The path begins with a slash and SERVERURL has none at the end, so concatenation gives one
 * separator.
 */
class Settings {
    companion object {
        // Backend Settings; the app, the tests and the README's start may point it elsewhere
        var SERVERURL = "https://games-api.example"

        // Statistic Data Settings
        const val SUBMITSTATISTICDATAURI = "/statistic/submit"
    }
}
