/*
 * Answers connectivity questions through ConnectivityManager's NetworkInfo API, either from a
 * connectivity-change broadcast Intent or by querying the system service through a Context. Each
 * function is a stateless companion member, so every call reads fresh state.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.logging.Logger

class NetworkUtils {
    companion object {
        /**
         * Returns true only for a CONNECTIVITY_CHANGE broadcast whose networkInfo extra is a Wi-Fi
         * network, after logging whether it is connected. Any other action, a missing extra or
         * another network type returns false without logging.
         */
        fun handleConnectivityChange(intent: Intent): Boolean {
            if (intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                val networkInfo = intent.getParcelableExtra<NetworkInfo>("networkInfo")
                if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    if (networkInfo.isConnected) {
                        Logger.log("NetworkUtil: Wifi is connected: $networkInfo")
                    } else {
                        Logger.log("NetworkUtil: Wifi is disconnected: $networkInfo")
                    }
                    return true
                }
            }
            return false
        }

        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo != null && cm.activeNetworkInfo?.isConnected == true
        }

        fun isWifiConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo != null && cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
        }

        fun isWifiDisconnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Queries the Wi-Fi network specifically rather than the active one. A device with no
            // Wi-Fi gets null here, which yields false.
            val netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            return netInfo != null && !netInfo.isConnected
        }
    }
}
