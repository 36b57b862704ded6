/*
 * Mutable record of one string and four integer statistic fields.
 */
package com.belsaro.games.data

data class StatisticsData(
    var lastPlay: String,
    var notification: Int,
    var playTime: Int,
    var progress: Int,
    var session: Int
)
