/*
 * Reports on the device's active network through three queries. Each query reads the
 * ConnectivityManager's active NetworkInfo afresh, so no state is kept between calls. The queries
 * return the platform network type, an estimated speed in kilobits per second, and a roaming code.
 * The manager is fetched once in the constructor from App.sActivity, so that activity must exist
 * before an instance is created.
 */
package com.e1c.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.Keep;

class InternetConnectionInformationImpl {

    private ConnectivityManager connectivityManager;

    @Keep
    public InternetConnectionInformationImpl() {
        connectivityManager = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Keep
    public int getInternetConnectionType() {
        // The result is a ConnectivityManager type constant such as TYPE_WIFI or TYPE_MOBILE,
        // taken straight from the platform. When there is no active network, or it exists but is
        // not connected, the result is -1.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.getType();
        } else {
            return -1;
        }
    }

    @Keep
    public int getExpectedConnectionSpeed() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // The value stays 0 when there is no connected network, or when its type is neither Wi-Fi
        // nor mobile (for example Ethernet or Bluetooth).
        int speedKbit = 0;
        if (info != null && info.isConnected()) {

            int networkType = info.getType();
            int networkSubType = info.getSubtype();

            if (networkType == ConnectivityManager.TYPE_WIFI) {
                // Wi-Fi gets a flat estimate whatever the real link rate is.
                speedKbit = 2 * 1000; // 2 Mbps

            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {

                // Mobile subtypes map to fixed kilobit estimates. For example, EDGE gives 75 and
                // HSDPA gives 8000.
                switch (networkSubType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        speedKbit = 75;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        speedKbit = 40;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        speedKbit = 75;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        speedKbit = 700;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        speedKbit = 1000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        speedKbit = 5000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        speedKbit = 100;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        speedKbit = 8000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        speedKbit = 12000;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        speedKbit = 1200;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        speedKbit = 25;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        speedKbit = 3700;
                        break;
                    default:
                        // Unknown
                        speedKbit = 1000;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            switch (networkSubType) {
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    speedKbit = 15000;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    speedKbit = 1500;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    speedKbit = 15000;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }
        }
        return speedKbit;
    }

    @Keep
    public int getRoamingUsage() {
        // The result is 0 for a connected mobile network that is roaming and 1 for one that is
        // not. It is 2 both for a non-mobile connection and for no connection, so the caller
        // cannot tell those two apart.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (info.isRoaming())
                    return 0;
                else
                    return 1;
            } else
                return 2;
        } else
            return 2;
    }
}
