/*
 * Robolectric tests that drive the Statistics companion through init, token and counter
 * submission, saving to a cache file and posting to a local MockWebServer. Each test starts from
 * companion fields reset by reflection in setUp, which also points Settings.SERVERURL at the
 * server and makes AsyncTask work run inline so requests reach the server during the call.
 * Connectivity is switched with setOnline, and tests read results back from the JSON cache file,
 * the shared preferences, the recorded requests and ShadowLog messages. Tests that expect a server
 * callback idle the main looper before asserting on its effects.
 */
package com.belsaro.games

import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.belsaro.games.data.StatisticsData
import com.belsaro.games.helpers.Settings
import com.belsaro.games.helpers.services.InternetConnectionServices
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Runs on Robolectric, so the Application, connectivity, job scheduler and main looper are shadows
 * that the tests can read and change.
 */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {

    private lateinit var app: Application
    private lateinit var server: MockWebServer
    /**
     * Holds the network that was active when setOnline(false) ran, so setOnline(true) can put it
     * back; while still null, going online would leave no active network.
     */
    private var network: NetworkInfo? = null
    /**
     * A getter rather than a stored value, so it always uses the app that setUp assigned for the
     * current test.
     */
    private val cacheFile get() = File(app.cacheDir, "statisticsData")
    private val prefs get() = app.getSharedPreferences(Statistics.STATISTIC_SHARED_PREF_NAME, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // The companion of Statistics outlives a test in Robolectric's reused sandbox.
        for ((name, value) in listOf("initialized" to false, "context" to null)) {
            // Without this reset, a second test's init would be skipped as a repeat call, as
            // init_freshStartStoresUserAndToken_secondCallDoesNothing shows for two calls in one
            // test.
            Statistics::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(StatisticsContentProvider::class.java)
        server = MockWebServer().apply { start() }
        // server.url("/") ends with a slash, so it is removed to leave a base without one; the
        // tests then expect request paths such as /statistic/submit.
        Settings.SERVERURL = server.url("/").toString().removeSuffix("/")
        // HttpRequest's background work runs on the caller; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a three-part, dot-separated token in which only the middle part varies: unpadded
     * URL-safe Base64 of JSON holding sub and n. For example, jwt("user-1", "renewed") differs
     * from jwt("user-1") but names the same user.
     */
    private fun jwt(sub: String, salt: String = "") =
        "eyJhbGciOiJIUzI1NiJ9." +
            Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$sub","n":"$salt"}""".toByteArray()) + ".c2ln"

    /**
     * Must go offline before going online: the false call records the active network and then
     * clears it, and the true call restores whatever was recorded.
     */
    private fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!online) network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)
    }

    /**
     * Throws if the cache file is missing, so callers use it only after a save that is expected to
     * write the file.
     */
    private fun cached() = Gson().fromJson(cacheFile.readText(), StatisticsData::class.java)

    private fun logs() = ShadowLog.getLogs().map { it.msg }

    @Test
    fun start_appAndProviderFromManifest_sendOnPause() {
        ShadowLog.stream = System.out
        assertTrue(app is Statistics)
        assertEquals("com.ellevel.play.kikorun", app.packageName)
        server.enqueue(MockResponse().setBody("{}"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Statistics.init(jwt("user-1"))
        activity.pause()
        assertEquals("/statistic/submit", server.takeRequest(5, TimeUnit.SECONDS).path)
        // Runs the queued response callback on the main looper; the "submited" log line appears
        // only after this.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logs().containsAll(listOf("PackageName = com.ellevel.play.kikorun",
            "SDK Games initialized!", "Data statistic submited to server")))
    }

    @Test
    fun init_freshStartStoresUserAndToken_secondCallDoesNothing() {
        setOnline(false)
        val token = jwt("user-1")
        Statistics.init(token)
        Statistics.init(jwt("user-2"))
        assertEquals("user-1", prefs.getString(Statistics.USER_ID, null))
        assertEquals(token, prefs.getString(Statistics.ID_TOKEN, null))
        Statistics.saveStatisticData()
        val data = cached()
        // After one fresh init and no submits, notification and progress stay at -1, play time is
        // 0 and the session count is 1.
        assertEquals(listOf(-1, 0, -1, 1), listOf(data.notification, data.playTime, data.progress, data.session))
    }

    @Test
    fun init_cacheFromEarlierRunOfSameUser_addsOneSession() {
        setOnline(false)
        prefs.edit().putString(Statistics.USER_ID, "user-1").commit()
        cacheFile.writeText(Gson().toJson(StatisticsData("2026-01-01 10:00:00", 4, 30, 2, 3)))
        Statistics.init(jwt("user-1"))
        Statistics.saveStatisticData()
        val data = cached()
        // The cached values carry over because the stored user id matches the token's user, and
        // the session count goes from 3 to 4.
        assertEquals(listOf(4, 30, 2, 4), listOf(data.notification, data.playTime, data.progress, data.session))
    }

    @Test
    fun submits_beforeInit_areRefused() {
        Statistics.submitIDToken(jwt("user-1"))
        Statistics.submitNumberOfNotif(5)
        Statistics.submitGameProgression(7)
        assertTrue(logs().containsAll(listOf("Can't submit token, SDK is not initialized!",
            "Can't submit notification, SDK is not initialized!",
            "Can't submit game progression, SDK is not initialized!")))
        // The refused token must leave the user id unset, and the refused counters must not create
        // the cache file.
        assertNull(prefs.getString(Statistics.USER_ID, null))
        assertFalse(cacheFile.exists())
    }

    @Test
    fun submitIDToken_newUser_clearsCacheAndResetsCounters() {
        setOnline(false)
        Statistics.init(jwt("user-1"))
        Statistics.submitNumberOfNotif(5)
        val token = jwt("user-2")
        Statistics.submitIDToken(token)
        // Because the token's user differs from the stored user, the cache is deleted, and the
        // next save shows notification back at -1 and a session count of 1.
        assertFalse(cacheFile.exists())
        assertEquals("user-2", prefs.getString(Statistics.USER_ID, null))
        assertEquals(token, prefs.getString(Statistics.ID_TOKEN, null))
        Statistics.saveStatisticData()
        assertEquals(listOf(-1, 1), cached().let { listOf(it.notification, it.session) })
    }

    @Test
    fun submitIDToken_sameUserOrNotJwt_keepUserAndCounters_nullAndNoTokenKeepToken() {
        setOnline(false)
        Statistics.init(jwt("user-1"))
        Statistics.submitNumberOfNotif(5)
        val sameUserNewToken = jwt("user-1", "renewed")
        Statistics.submitIDToken(sameUserNewToken)
        // Neither null nor the literal "NO TOKEN" replaces the stored token, and an unparsable
        // token is logged without changing the user.
        Statistics.submitIDToken(null)
        Statistics.submitIDToken("NO TOKEN")
        assertEquals(sameUserNewToken, prefs.getString(Statistics.ID_TOKEN, null))
        Statistics.submitIDToken("not-a-jwt")
        assertTrue(logs().any { it.startsWith("Error Parsing IDToken") })
        assertEquals("user-1", prefs.getString(Statistics.USER_ID, null))
        Statistics.saveStatisticData()
        assertEquals(5, cached().notification)
    }

    @Test
    fun submitNumberOfNotif_savesTheCount() {
        setOnline(false)
        Statistics.init(jwt("user-1"))
        Statistics.submitNumberOfNotif(5)
        assertEquals(5, cached().notification)
    }

    @Test
    fun submitGameProgression_savesTheProgress() {
        setOnline(false)
        Statistics.init(jwt("user-1"))
        Statistics.submitGameProgression(7)
        assertEquals(7, cached().progress)
    }

    @Test
    fun saveStatisticData_online_postsMessage_2xxClearsCacheAndResetsCounters() {
        setOnline(false)
        val token = jwt("user-1")
        Statistics.init(token)
        Statistics.submitNumberOfNotif(5)
        setOnline(true)
        server.enqueue(MockResponse().setBody("{}"))
        Statistics.saveStatisticData()
        val request = server.takeRequest(5, TimeUnit.SECONDS)
        assertEquals("POST", request.method)
        assertEquals("/statistic/submit", request.path)
        assertEquals("Bearer $token", request.getHeader("Authorization"))
        val message = Gson().fromJson(request.body.readUtf8(), Map::class.java)
        assertEquals("com.ellevel.play.kikorun", message["packageName"])
        // Gson reads untyped JSON numbers as Double, so the count 5 comes back as 5.0.
        assertEquals(listOf(5.0, 0.0, -1.0, 1.0), listOf("notification", "playTime", "progress", "session").map { message[it] })
        shadowOf(Looper.getMainLooper()).idle()
        // A 2xx reply removes the cache. The offline save afterwards shows notification and
        // progress reset to -1 and a session count of 0, because no new init counted a session.
        assertFalse(cacheFile.exists())
        setOnline(false)
        Statistics.saveStatisticData()
        assertEquals(listOf(-1, -1, 0), cached().let { listOf(it.notification, it.progress, it.session) })
    }

    @Test
    fun saveStatisticData_noTokenOrServerError_writesCache() {
        Statistics.init(null)
        Statistics.saveStatisticData()
        // With a null token, saving sends no request and writes the cache instead.
        assertEquals(0, server.requestCount)
        assertEquals(1, cached().session)
        Statistics.submitIDToken(jwt("user-1"))
        server.enqueue(MockResponse().setResponseCode(500))
        Statistics.submitNumberOfNotif(5)
        // Submitting a count is expected to post at once; the 500 reply is then handled on the
        // main looper, where it logs the error and keeps the cache with the count of 5.
        server.takeRequest(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logs().any { it.contains("issue when connecting to the Database") })
        assertEquals(5, cached().notification)
    }

    @Test
    fun pause_addsWholeSecondsSinceResume_timerAddsNoneInBackground() {
        setOnline(false)
        Statistics.init(jwt("user-1"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Play time counts whole seconds between resume and pause, so about 1.1 seconds adds 1.
        Thread.sleep(1100)
        activity.pause()
        assertEquals(1, cached().playTime)
        Thread.sleep(1100)
        // The private timer save is called by reflection while the activity is paused, and it must
        // not add the further 1.1 seconds of background time.
        Statistics.Companion::class.java.getDeclaredMethod("intervalBasedSaveStatisticData")
            .apply { isAccessible = true }.invoke(Statistics)
        assertEquals(1, cached().playTime)
    }

    @Test
    fun initServices_schedulesJob10_thatLogsTheConnection() {
        (app as Statistics).initServices()
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(10, job.id)
        assertEquals(InternetConnectionServices::class.java.name, job.service.className)
        val service = Robolectric.buildService(InternetConnectionServices::class.java).create().get()
        // onStartJob returns false, and each call logs the connectivity at that moment; it is
        // called once online and once offline to produce both messages.
        assertFalse(service.onStartJob(null))
        setOnline(false)
        service.onStartJob(null)
        assertTrue(logs().containsAll(listOf("Internet Connected!", "Internet Disconnected!")))
    }
}
