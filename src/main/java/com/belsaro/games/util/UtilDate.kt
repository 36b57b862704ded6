package com.belsaro.games.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UtilDate {

    /**
     * The current date and time, as the lastPlay stamp of the statistics.
     */
    fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
