package com.alvavex.svenbenny.applib.screens

import android.content.res.Configuration
import android.content.res.Resources
import com.alvavex.svenbenny.applib.R

/**
 * this compares the alternative drawables and finds the closest match
 */
class ScreenSizeComparator(private val mRes: Resources) : Comparator<String> {


    /**
     * @method	compare
     * @param	lhs - the drawable 1
     * @param	rhs - the drawable 2
     * @return	-1 if drawable 1 is a closer match for screen resolution, 1 if drawable 2
     */
    override fun compare(lhs: String, rhs: String): Int {
        var lhs = lhs
        // Names look like "qualifier_height_width_dpi.ext"; a name without '.' or with fewer than
        // four fields throws.
        lhs = lhs.substring(0, lhs.indexOf("."))
        var rhs = rhs
        rhs = rhs.substring(0, rhs.indexOf("."))

        val lhsVals = lhs.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val rhsVals = rhs.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val device = mRes.displayMetrics
        val orientation = mRes.configuration.orientation

        // Swapped in landscape so file heights compare against the portrait height at any
        // rotation.
        val height = if (orientation == Configuration.ORIENTATION_LANDSCAPE) device.widthPixels else device.heightPixels
        val width = if (orientation == Configuration.ORIENTATION_LANDSCAPE) device.heightPixels else device.widthPixels

        //check if the screen is a tablet or not, and then check if drawables are tablet or not
        //logic here is to prioritise the match even if its not as close as others
        val currentTablet = isTablet(device.heightPixels, device.widthPixels, device.xdpi)
        val lhsHeight = Integer.parseInt(lhsVals[1])
        val lhsWidth = Integer.parseInt(lhsVals[2])
        val lhsdpi = Integer.parseInt(lhsVals[3])
        val rhsHeight = Integer.parseInt(rhsVals[1])
        val rhsWidth = Integer.parseInt(rhsVals[2])
        val rhsdpi = Integer.parseInt(rhsVals[3])

        val lhsTablet = isTablet(lhsHeight, lhsWidth, lhsdpi.toFloat())
        val rhsTablet = isTablet(rhsHeight, rhsWidth, rhsdpi.toFloat())
        // A file in the device's tablet class wins even if its sizes are farther off.
        if (lhsTablet != rhsTablet) {
            return if (currentTablet == lhsTablet) -1 else 1
        }

        //if default moves down the list.
        if (DEFAULT_QUALIFIER == lhsVals[0] && DEFAULT_QUALIFIER != rhsVals[0]) return 1
        if (DEFAULT_QUALIFIER != lhsVals[0] && DEFAULT_QUALIFIER == rhsVals[0]) return -1

        // E.g. device height 1280, lhs 1200, rhs 1400: differences 80 and 120, so lhs sorts first.
        var lhsDifference = Math.abs(height - lhsHeight)
        var rhsDifference = Math.abs(height - rhsHeight)

        if (lhsDifference < rhsDifference) return -1
        if (lhsDifference > rhsDifference) return 1

        //try width if heights match
        lhsDifference = Math.abs(width - lhsWidth)
        rhsDifference = Math.abs(width - rhsWidth)

        if (lhsDifference < rhsDifference) return -1
        if (lhsDifference > rhsDifference) return 1

        //match up dpi if both match up
        lhsDifference = Math.abs(device.xdpi.toInt() - lhsdpi)
        rhsDifference = Math.abs(device.xdpi.toInt() - rhsdpi)

        if (lhsDifference < rhsDifference) return -1
        return if (lhsDifference > rhsDifference) 1 else 0

        //if all else fails return 0
    }

    /**
     * Checks whether a screen of the given size and dpi counts as a tablet.
     *
     * @param bounds1 / bounds2 the screen sides in pixels
     * @method    isTablet
     * @return    boolean     True if the diagonal is larger than tablet_screen_size
     */
    private fun isTablet(bounds1: Int, bounds2: Int, dpi: Float): Boolean {
        // E.g. 1280 x 800 at 160 dpi gives 8 x 5, a diagonal of about 9.43, compared with
        // tablet_screen_size.
        val x = bounds1 / dpi.toDouble()
        val y = bounds2 / dpi.toDouble()
        val diagSize = Math.sqrt(x * x + y * y)
        return diagSize > mRes.getDimension(R.dimen.tablet_screen_size)
    }

    companion object {
        private val DEFAULT_QUALIFIER = "default"
    }
}
