/*
 * Posts a JSON string to a URL with a bearer token on a background thread, then hands the response
 * text to Statistics.onRequestCompleted on the main thread. Arguments must arrive as URL, token,
 * body; failed statuses and I/O errors are logged and give null.
 */
package com.belsaro.games.helpers

import android.os.AsyncTask
import android.util.Log

import com.belsaro.games.Statistics

import java.io.IOException

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpRequest : AsyncTask<String, Void, String>() {
    /**
     * Nullable because MediaType.parse returns null for an unparseable string; here it tags the
     * body as UTF-8 JSON.
     */
    val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    val client = OkHttpClient()

    // strings: [0] = URL, [1] = access token, [2] = JSON body
    override fun doInBackground(vararg strings: String): String? {
        // Stays null on every failure path, so the callback can tell failure from a successful
        // empty body.
        var responseString: String? = null

        /* Submit the data */
        val body = RequestBody.create(JSON, strings[2])

        val request = Request.Builder()
            .url(strings[0])
            .post(body)
            .addHeader("Authorization", "Bearer " + strings[1])
            .build()

        try {
            // Blocks this worker thread until the server answers; network failures throw
            // IOException, caught below.
            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                if (response.body() != null) {
                    responseString = response.body()?.string()
                } else {
                    // A successful reply without a body yields an empty string rather than null.
                    responseString = ""
                }
            } else {
                if (response.code() == 401) {
                    Log.e("GAMESDK", "Failed to submit the statistic data because the Access Token is empty or Failed to submit the statistic data because the Access Token is invalid.")
                }
                if (response.code() == 404) {
                    Log.e("GAMESDK", "Failed to submit the statistic data because the user is doesn't exist or Failed to submit the statistic data because the game is doesn't exist.")
                }
                if (response.code() == 500) {
                    Log.e("GAMESDK", "Failed to submit the statistic data because there is an issue when connecting to the Database.")
                }
                Log.i("GAMESDK", "URL: \n" + strings[0] + "\n")
                Log.i("GAMESDK", "JSON BODY: \n" + strings[2] + "\n")
                // Closes the unread body to release the connection.
                response.body()?.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.i("GAMESDK", "URL: \n" + strings[0] + "\n")
            Log.i("GAMESDK", "JSON BODY: \n" + strings[2] + "\n")
        }

        return responseString
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // Runs on the main thread with doInBackground's result unchanged.
        Statistics.onRequestCompleted(result)
    }
}
