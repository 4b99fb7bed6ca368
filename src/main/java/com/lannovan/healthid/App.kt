/*
 * Keeps a lazily created Volley request queue behind a synchronized singleton accessor, built from
 * whichever context is passed on the first getInstance call.
 */
package com.lannovan.healthid

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class App(context: Context): Application() {
    var context = context
    private var mRequestQueue: RequestQueue? = null
    private var preference : SharedPreferences? = null
    private var editor : SharedPreferences.Editor? = null

    companion object {
        var mInstance: App? = null
        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): App? {
            if(mInstance==null) {
                // Later calls ignore their context argument and return this first instance.
                mInstance = App(context)
            }
            return mInstance
        }
    }

    fun getRequestQueue(): RequestQueue? {
        if(mRequestQueue==null) {
            // The application context is used so that the queue does not keep an activity alive.
            mRequestQueue = Volley.newRequestQueue(context.applicationContext)
        }
        return mRequestQueue
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        getRequestQueue()!!.add(req)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
