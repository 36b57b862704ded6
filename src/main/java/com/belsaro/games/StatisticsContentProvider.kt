/*
 * Gives the statistics code its Context. Android creates content providers before
 * Application.onCreate, so setContext runs ahead of any init call.
 */
package com.belsaro.games

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class StatisticsContentProvider : ContentProvider() {

    /**
     * Skips setContext when context is null. Returning true reports the provider as loaded.
     */
    override fun onCreate() : Boolean{
        context?.let {
            Statistics.setContext(it)
        }
        return true
    }

    override fun insert(p0: Uri, p1: ContentValues?): Uri? {
        TODO("Not yet implemented")
    }

    override fun query(p0: Uri, p1: Array<out String>?, p2: String?, p3: Array<out String>?, p4: String?): Cursor? {
        TODO("Not yet implemented")
    }

    override fun update(p0: Uri, p1: ContentValues?, p2: String?, p3: Array<out String>?): Int {
        TODO("Not yet implemented")
    }

    override fun delete(p0: Uri, p1: String?, p2: Array<out String>?): Int {
        TODO("Not yet implemented")
    }

    override fun getType(p0: Uri): String? {
        TODO("Not yet implemented")
    }

}
