package com.talnotro.kulhydrat.helpers

import android.content.SharedPreferences
import android.os.Build

class SharedPrefUtils {
    companion object {
        val isNougat: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        /**
         * A value may be saved as int or float.
         * As we don't specify which it is, we try float first, then int. If both of them
         * fail, this method will return 0
         *
         * @param sp the sharedprefs
         * @param key the key to check
         *
         * @return the float or int; 0 otherwise
         */
        fun getFloatOrInt(sp: SharedPreferences, key: String): Float {
            // getFloat throws when the value was stored as an int, so the int read runs as a
            // fallback. A missing key gives 0 from the float read.
            return try {
                // Check as float
                sp.getFloat(key, 0f)
            } catch (nfe: Exception) {
                //no good, try int
                try {
                    // Check as int
                    sp.getInt(key, 0).toFloat()
                } catch (nfe2: Exception) {
                    // Any other stored type, such as a string, ends up as 0.
                    0f
                }
            }
        }
    }
}
