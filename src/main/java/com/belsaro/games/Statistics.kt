/*
 * Collects play statistics for one game and sends them to a server when there is a connection and
 * a token, or else writes them as JSON to a cache file. Everything lives in the companion object.
 * setContext must run before init. init loads the cache, reads the saved user ID and token, and
 * starts a 60 s timer. Activity pause and resume events and the timer add focused seconds to play
 * time and save. onRequestCompleted then either resets the counters or falls back to the cache.
 */
package com.belsaro.games

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import com.belsaro.games.data.GameData
import com.belsaro.games.data.SessionData
import com.belsaro.games.data.StatisticsData
import com.belsaro.games.helpers.HttpRequest
import com.belsaro.games.helpers.Settings
import com.belsaro.games.helpers.services.InternetConnectionServices
import com.belsaro.games.messages.StatisticMessage
import com.belsaro.games.util.UtilConnection
import com.belsaro.games.util.UtilDate
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/*
GAMES SDK IMPLEMENTATION FOR ANDROID
 */

class Statistics : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()

        // Registering itself as listener is what lets onActivityPaused and onActivityResumed count
        // play time.
        registerActivityLifecycleCallbacks(this)

    }

    override fun onTerminate() {
        super.onTerminate()
    }



    /**
     * Builds nothing while context is null, so no job is scheduled before setContext. Scheduling
     * again with the same jobID replaces the pending job.
     */
    fun initServices(){
        val jobScheduler: JobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        val jobInfo: JobInfo? = context?.let {
            ComponentName(it, InternetConnectionServices::class.java).let {
                JobInfo.Builder(jobID, it)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            }
        }
        if(jobInfo != null){
            jobScheduler.schedule(jobInfo)
        }
    }

    companion object {
        /**
         * Stops init from running twice, and makes the submit calls return early before init.
         */
        private var initialized = false
        private var statisticsData: StatisticsData? = null
        private var sessionData : SessionData? = null
        /**
         * Set by StatisticsContentProvider through setContext. init dereferences it with !!, so
         * calling init first throws.
         */
        private var context: Context? = null
        private var gameData: GameData? = null
        private const val cacheFileName = "statisticsData"
        /**
         * Token passed with each request. While it is null, saveStatisticData always writes to the
         * cache.
         */
        private var idToken: String? = null
        private var statisticSharedPref : SharedPreferences? = null
        private var jobID: Int = 10
        /**
         * True between a resume and the next pause. The timer adds play time only while it is
         * true.
         */
        private var appInForeground = false

        const val STATISTIC_SHARED_PREF_NAME = "rcti-shared-statistic"
        const val USER_ID = "user-id"
        const val ID_TOKEN = "id-token"
        /**
         * Milliseconds, used as both the timer's delay and its period.
         */
        const val saveStatisticDataInterval = 60000L

        /**
         * Order matters here. The cached data is loaded before the user check, because a new user
         * ID resets those loaded values. The shared preferences must be read before both check
         * calls, which dereference them with !!.
         */
        @JvmStatic
        fun init(idtoken : String?){

            if(initialized){
                return
            }
            val packageName = context!!.packageName
            Log.i("GAMESSDK", "PackageName = $packageName")
            gameData = GameData(packageName)
            initializeStatisticData()
            initializeSessionData()
            statisticSharedPref = context!!.getSharedPreferences(STATISTIC_SHARED_PREF_NAME, Context.MODE_PRIVATE)
            checkCurrentSavedUserID(idtoken)
            checkCurrentSavedIDToken(idtoken)

            // The first run is one interval (60 s) after init, then every 60 s, handed from the
            // Timer's thread to the main thread, where the activity callbacks change the same data.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    Handler(Looper.getMainLooper()).post { intervalBasedSaveStatisticData() }
                }

            }, saveStatisticDataInterval, saveStatisticDataInterval)

            Log.i("GAMESSDK", "SDK Games initialized!")
            initialized = true

        }



        /**
         * A null token skips the user check, but the token check still runs and restores the saved
         * token.
         */
        @JvmStatic
        fun submitIDToken(idToken : String?){

            if(!initialized){
                Log.i("GAMESSDK", "Can't submit token, SDK is not initialized!")
                return
            }

            if(idToken != null){
                checkCurrentSavedUserID(idToken)
            }

            checkCurrentSavedIDToken(idToken)
        }






        @JvmStatic
        fun submitNumberOfNotif(numberOfNotif : Int){
            if(!initialized){
                Log.i("GAMESSDK", "Can't submit notification, SDK is not initialized!")
                return
            }
            // Replaces the stored count rather than adding to it. -1 marks that nothing was
            // submitted since the last reset.
            statisticsData?.notification = numberOfNotif
            saveStatisticData()
        }

        @JvmStatic
        fun submitGameProgression(numberOfProgression: Int){
            if(!initialized){
                Log.i("GAMESSDK", "Can't submit game progression, SDK is not initialized!")
                return
            }
            statisticsData?.progress = numberOfProgression
            saveStatisticData()
        }

        /**
         * Either path leaves the in-memory counters unchanged; only onRequestCompleted resets
         * them.
         */
        @JvmStatic
        fun saveStatisticData(){
            if(UtilConnection.isConnectedToInternet(context!!) && idToken != null){
                submitStatisticsData()
            }else{
                saveStatisticDataToCache()
            }
        }

        /**
         * Overwrites any earlier cache file with the whole current record, which
         * initializeStatisticData reads back on the next init.
         */
        private fun saveStatisticDataToCache(){

            if(!initialized){
                return
            }
            val jsonStatistics = Gson().toJson(statisticsData)
            val cacheFile = File(context?.cacheDir, cacheFileName)
            cacheFile.writeText(jsonStatistics)

            Log.i("GAMESSDK", "Can't connect to statistic server, statistic data saved to cache")
        }

        /**
         * Wraps the package name and record in a StatisticMessage and posts it with idToken.
         * IOException and InterruptedException are only printed here, and nothing is cached on
         * this path.
         */
        private fun submitStatisticsData(){

            statisticsData?.lastPlay = UtilDate.now()

            val statisticMessage = StatisticMessage(gameData?.packageName!!, statisticsData!!)
            val json = Gson().toJson(statisticMessage)

            try {
                HttpRequest().execute(Settings.SERVERURL + Settings.SUBMITSTATISTICDATAURI, idToken,json)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        private fun clearCache(){

            // context, not initialized: init clears a new user's cache before it sets initialized
            if(context == null){
                return
            }

            if(File(context?.cacheDir.toString() + "/" + cacheFileName).exists()){
                Log.i("GAMESSDK", "Cache File Found! Clearing Cache...")
                val cacheFile = File(context?.cacheDir.toString() + "/" + cacheFileName)
                cacheFile.delete()
            }
        }

        /**
         * A non-null output counts as success: the cache is deleted and the counters go back to
         * their start values. session becomes 0 rather than 1, so if later saves cache it, the
         * next init increments 0 to 1.
         */
        fun onRequestCompleted(output : String?){
            if(output != null){
                clearCache()
                statisticsData?.lastPlay = UtilDate.now()
                statisticsData?.notification = -1
                statisticsData?.playTime = 0
                statisticsData?.progress = -1
                statisticsData?.session = 0
                Log.i("GAMESSDK", "Data statistic submited to server")
            }else{
                saveStatisticDataToCache()
            }
        }

        /**
         * Example: resumed at time t, the tick at t+60 s adds 60. The timestamp is then reset, so
         * the next pause adds only the time since this tick, not the same 60 s again.
         */
        private fun intervalBasedSaveStatisticData(){
            // adds the seconds elapsed since the last focus timestamp to the play time, while an
            // activity is resumed; time in the background is not play time
            if(appInForeground) statisticsData?.playTime = statisticsData?.playTime!! + (System.currentTimeMillis() - sessionData?.appFocusTimestampMillis!!)
                .div(1000).toInt()
            statisticsData?.lastPlay = UtilDate.now()
            sessionData?.appFocusTimestampMillis = System.currentTimeMillis()
            saveStatisticData()
        }

        /**
         * A cached record counts as a new launch, so its session goes up by one, for example 3 to
         * 4. With no cache file, a fresh record stamped with the current time is created.
         */
        private fun initializeStatisticData(){

            if(File(context?.cacheDir.toString() + "/" + cacheFileName).exists()){
                Log.i("GAMESSDK", "Cache File Found!, Loading statistic file from cache")
                val cacheFile = File(context?.cacheDir.toString() + "/" + cacheFileName)
                val jsonStatisticData = cacheFile.readText()
                statisticsData = Gson().fromJson<StatisticsData>(jsonStatisticData, StatisticsData::class.java)
                statisticsData?.session = statisticsData?.session!!+1
                statisticsData?.lastPlay = UtilDate.now()

            }else{
                Log.i("GAMESSDK", "Cache File not Found!")
                statisticsData = StatisticsData(UtilDate.now(), -1, 0, -1, 1)
            }

        }

        private fun initializeSessionData(){
            sessionData = SessionData(appFocusTimestampMillis = System.currentTimeMillis())
        }

        /**
         * An unparseable token is logged and changes nothing. A missing saved ID also differs from
         * the subject, so the first token ever seen clears the cache and starts at session 1.
         */
        private fun checkCurrentSavedUserID(idToken: String?){

            if(idToken == null){
                Log.i("GAMESSDK", "No ID Token detected, can't read user ID")
                return
            }

            val jwt : JWT

            try {
                jwt = JWT(idToken)
            }catch (e: Exception){
                Log.e("GAMESSDK", "Error Parsing IDToken, Error : ${e.message?:null}")
                return
            }
            val uid = jwt.subject


            if(uid != statisticSharedPref!!.getString(USER_ID, null)){
                Log.i("GAMESSDK", "New User ID detected! Clearing current statistic data! New ID = $uid")
                clearCache()
                statisticsData?.lastPlay = UtilDate.now()
                statisticsData?.notification = -1
                statisticsData?.playTime = 0
                statisticsData?.progress = -1
                statisticsData?.session = 1
                statisticSharedPref!!.edit {
                    putString(USER_ID, uid)
                }

            }else{
                Log.i("GAMESSDK", "Same User ID detected! ID = $uid")
            }

        }

        /**
         * A token is saved only if it is non-null, differs from the stored one and is not "NO
         * TOKEN". Otherwise the stored token, possibly null, is used, so a null submission never
         * erases a stored token.
         */
        private fun checkCurrentSavedIDToken(idToken: String?){
            val currentIDToken = statisticSharedPref!!.getString(ID_TOKEN, null)
            if(idToken != null && idToken != currentIDToken && idToken != "NO TOKEN"){
                Log.i("GAMESSDK", "New ID Token found! Saving new ID Token!")
                statisticSharedPref!!.edit{
                    putString(ID_TOKEN, idToken)
                }
                this.idToken = idToken
            }else{
                Log.i("GAMESSDK", "ID Token submitted is null or equal to the saved one. No changes made")
                this.idToken = currentIDToken
            }
        }

        internal fun setContext(context: Context){
            this.context = context
        }


    }

    /**
     * Example: resumed at 10 000 ms and paused at 75 500 ms gives 65 500 / 1000 = 65 s added,
     * since integer division drops the half second. Every pause also saves the data.
     */
    override fun onActivityPaused(activity: Activity) {
        appInForeground = false
        statisticsData?.playTime = statisticsData?.playTime!! + (System.currentTimeMillis() - sessionData?.appFocusTimestampMillis!!)
            .div(1000).toInt()
        statisticsData?.lastPlay = UtilDate.now()
        sessionData?.appFocusTimestampMillis = System.currentTimeMillis()
        saveStatisticData()
    }

    /**
     * Only restarts the timestamp, so time spent before the resume is never counted.
     */
    override fun onActivityResumed(activity: Activity) {
        appInForeground = true
        sessionData?.appFocusTimestampMillis = System.currentTimeMillis()
    }

    /**
     * The remaining lifecycle events do not touch the statistics.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

}
