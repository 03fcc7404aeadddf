package com.talnotro.kulhydrat.helpers

import android.os.Build
import java.text.DecimalFormat

class Utils {
    companion object {
        fun isNougat(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        }


        /**
         * Formats a value so that it has at most 2 digits on the
         * decimal side of the string.
         *
         * @param value the number in
         * @return the formatted string
         */
        fun formatDigits(value: Double): String {
            // The default locale sets the decimal separator. 3.14159 gives "3.14", 2.0 gives "2",
            // and 0.5 gives ".5".
            val formatter = DecimalFormat("#.##")
            return formatter.format(value)
        }

        /**
         * Rounds to whole number See [Utils.formatDigits]
         *
         * @param value the number in
         * @return the formatted string
         */
        fun round(value: Double): String {
            // Uses half-even rounding, so 2.5 gives "2" and 3.5 gives "4".
            val formatter = DecimalFormat("#")
            return formatter.format(value)
        }
    }
}
