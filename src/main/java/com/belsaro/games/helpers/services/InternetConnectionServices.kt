/*
 * Job that logs whether the device is online, as reported by UtilConnection; returning false from
 * onStartJob ends the work at once, and false from onStopJob asks for no reschedule.
 */
package com.belsaro.games.helpers.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

import com.belsaro.games.util.UtilConnection

class InternetConnectionServices : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        if (UtilConnection.isConnectedToInternet(this)) {
            Log.println(Log.INFO, "GAMESDK", "Internet Connected!")
        } else {
            Log.println(Log.INFO, "GAMESDK", "Internet Disconnected!")
        }
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
