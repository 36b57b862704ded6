/*
 * Flat message pairing a package name with five statistic values; the secondary constructor copies
 * each field out of a StatisticsData in declaration order.
 */
package com.belsaro.games.messages

import com.belsaro.games.data.StatisticsData

data class StatisticMessage(
    var packageName: String,
    var lastPlay: String,
    var notification: Int,
    var playTime: Int,
    var progress: Int,
    var session: Int
) {
    constructor(packageName: String, statisticData: StatisticsData) : this(
        packageName,
        statisticData.lastPlay,
        statisticData.notification,
        statisticData.playTime,
        statisticData.progress,
        statisticData.session
    )
}
