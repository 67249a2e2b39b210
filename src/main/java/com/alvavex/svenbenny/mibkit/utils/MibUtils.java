/*
 * Static helpers for color parsing, touch hit-testing, recursive file deletion, quiet closing,
 * Parcel enum writing, device-specific image name suffixes and URL query building. The two
 * patterns are shared by getImageSuffix and appendImageSuffix, and resolveImagePath builds on
 * appendImageSuffix to pick the first existing density variant of an image. No other state is
 * kept.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class of utils functions
 */

public final class MibUtils {

    /**
     * Matches names such as "iPhone_960x640_x" or "iPadRetina_2048x1536_x": device in group 1,
     * width and height in groups 2 and 3, with at least one character after the size.
     */
    static Pattern devicePattern = Pattern.compile("^(iPhone|iPad)+(?:Retina)?_(\\d+)x(\\d+).+$");
    /**
     * Group 1 is everything before the extension and group 2 the dot plus jpg, jpeg, png or pdf;
     * appendImageSuffix inserts between them.
     */
    static Pattern suffixPattern = Pattern.compile("^(.+)+(\\.(?:jpg|jpeg|png|pdf))+$");

    /**
     * Expects decimal "r,g,b", e.g. "255,128,0" gives 0xFFFF8000; null or empty gives
     * Color.TRANSPARENT, while fewer than three parts or non-numeric parts throw.
     */
    public final static int parseRgbColor(final String rgb) {
        if (rgb == null || rgb.isEmpty()) {
            return Color.TRANSPARENT;
        }

        String[] values = rgb.split(",");

        return Color.rgb(Integer.valueOf(values[0]), Integer.valueOf(values[1]),
                Integer.valueOf(values[2]));
    }

    /**
     * Maps a 0 to 1 fraction to 0 to 255 by truncation: "0.5" gives 127 and "1" gives 255; null,
     * empty or unparsable text gives 0xff.
     */
    private static int parseAlpha(final String sAlpha) {
        if (sAlpha == null || sAlpha.isEmpty()) {
            return 0xff;
        }
        float alpha;
        try {
            alpha = Float.valueOf(sAlpha);
        } catch (NumberFormatException e) {
            return 0xff;
        }
        return ((int) (255.0f * alpha)) & 0xff;
    }

    public final static int parseColorWithAlpha(final String alpha, final String rgb) {
        // Color.rgb is opaque, so masking with the alpha in the top byte and all color bits set
        // replaces only the alpha: alpha "0.5" with rgb "255,0,0" gives 0x7FFF0000. An empty rgb
        // gives 0 whatever the alpha.
        return ((parseAlpha(alpha) << 24) | 0xffffff) & parseRgbColor(rgb);
    }

    /**
     * Find view by point
     */
    public final static View findViewAt(final ViewGroup aFind, final MotionEvent aPoint,
                                        Class<?> aOfType, int aView) {

        // Children are scanned from last to first, so the view drawn on top wins. A child of
        // aOfType is tested against raw screen coordinates; any other ViewGroup is searched
        // recursively, always with aView 0, so widened bounds apply only to direct children.
        if (aFind != null && aFind.getVisibility() == View.VISIBLE) {
            for (int i = aFind.getChildCount() - 1; i >= 0; --i) {
                View v = aFind.getChildAt(i);
                if (v != null && v.getVisibility() == View.VISIBLE) {

                    if (aOfType.isInstance(v)) {
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);

                        final int x1 = location[0];
                        final int y1 = location[1];
                        final float x_touch = (aPoint.getRawX());
                        final float y_touch = (aPoint.getRawY());
                        final int x2 = location[0] + v.getWidth();
                        final int y2 = location[1] + v.getHeight();

                        // For a touch at non-negative coordinates each widened edge ends on or
                        // beyond the touch point, so in this mode the first visible child of
                        // aOfType is returned. Example: a child spanning x 100 to 200 touched at x
                        // 250 gets x2_perim 255 and is hit.
                        if (aView == 1) {
                            // Widen the bounds so that they reach the touch point
                            int x1_perim = x1 >= 0 && x1 <= x_touch ? x1 : (int) x_touch;
                            int y1_perim = y1 >= 0 && y1 <= y_touch ? y1 : (int) y_touch;
                            int x2_perim = x2 >= 0 && x2 > x_touch ? x2 : (int) x_touch + 5;
                            int y2_perim = y2 >= 0 && y2 > y_touch ? y2 : (int) y_touch + 5;

                            Rect rect = new Rect(x1_perim, y1_perim,
                                    x2_perim, y2_perim);
                            if (rect.contains((int) (x_touch), (int) (y_touch))) {
                                return v;
                            }

                        } else {

                            // Rect.contains excludes the right and bottom edges, so a touch
                            // exactly at x2 or y2 misses.
                            Rect rect = new Rect(x1, y1, x2, y2);
                            if (rect.contains((int) (x_touch), (int) (y_touch))) {
                                return v;
                            }
                        }

                    } else {
                        if (ViewGroup.class.isInstance(v)) {
                            v = findViewAt((ViewGroup) v, aPoint, aOfType, 0);
                            if (v != null) {
                                return v;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Check TouchEvent to area of click
     */

    public static boolean isTouchOnVisiblePixel(ImageView aImageView, MotionEvent aEvent) {
        // Only a BitmapDrawable whose bitmap has alpha can reject a touch; every other case
        // returns true.
        Drawable drawable = aImageView.getDrawable();
        if (BitmapDrawable.class.isInstance(drawable)) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && bitmap.hasAlpha()) {
                int[] location = new int[2];
                aImageView.getLocationOnScreen(location);

                float relativeX = aEvent.getRawX() - location[0];
                float relativeY = aEvent.getRawY() - location[1];

                // One scale taken from the widths is used for both axes, and indices are clamped
                // to the bitmap. Example: a 200 px wide view showing a 100 px bitmap has scale 2,
                // so a touch 50,30 px from its corner reads pixel 25,15.
                float scale = ((float) aImageView.getWidth()) / bitmap.getWidth();
                int tBitmapX = Math.max(0, Math.round(relativeX / scale));
                int tBitmapY = Math.max(0, Math.round(relativeY / scale));

                tBitmapX = Math.min(bitmap.getWidth() - 1, tBitmapX);
                tBitmapY = Math.min(bitmap.getHeight() - 1, tBitmapY);

                int pixel = bitmap.getPixel(tBitmapX, tBitmapY);
                if (Color.alpha(pixel) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get touch area: 1 = left edge, 4 = right edge, 2 = top edge, 0 = none
     */

    public static int getTouchEdge(MotionEvent aEvent,
                                   DisplayMetrics aDisplayMetrics, float aSize, ViewportOffsets aOffsets, boolean aPaged) {
        // Left is tested before right and right before top, so a corner touch reports a side edge.
        // aSize is in dp: at density 2, aSize 20 gives a 40 px band, so with screenWidth 1000 x
        // below 40 gives 1, above 960 gives 4, otherwise y below 40 gives 2.
        int touchedEdge = 0;
        float density = aSize;
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, density, aDisplayMetrics);
        int contentWidth = Math.max(aOffsets.containerWidth, aOffsets.containerHeight);
        int marginLeftRight = Math.max(aOffsets.leftOffset, aOffsets.topOffset);
        int screenWidth;
        // The container dimension matching the screen's longer side is used as the width; when it
        // is smaller than the larger container dimension and the view is not paged, x is shifted
        // by the larger of the left and top offsets.
        if (aDisplayMetrics.widthPixels > aDisplayMetrics.heightPixels) {
            screenWidth = aOffsets.containerWidth;
        } else {
            screenWidth = aOffsets.containerHeight;
        }
        float xPosition = aEvent.getX();
        float yPosition = aEvent.getY();

        if (screenWidth < contentWidth && !aPaged) {
            xPosition -= marginLeftRight;
        }
        if (xPosition < size) { //The left edge
            touchedEdge = 1;
        } else if (xPosition > screenWidth - size) { //The right edge
            touchedEdge = 4;
        } else if (yPosition < size) {
            touchedEdge = 2;
        }
        return touchedEdge;
    }

    /**
     * Delete dir path
     */
    public static boolean deleteRecursively(File aFile) {
        // Children are deleted before their directory, and the first failure stops the walk and
        // returns false, leaving the remaining entries in place.
        if (aFile.isDirectory()) {
            String[] children = aFile.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(aFile, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        Logger.debug("DeleteDir", "DeleteDir: " + aFile.toString());
        // Delete the file or the now empty directory
        return aFile.delete();
    }

    /**
     * Close IOStream
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void closeQuietly(Closeable closeable) {
        // Null is ignored and an IOException from close is swallowed, so callers get no sign that
        // closing failed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Write of enum to Parcel
     */
    public static void writeEnum(Enum<?> enumeration, Parcel dest) {

        // A presence byte comes first: 1 then the constant's name, or 0 alone for null, so a
        // reader must read the byte before the string and map the name back with valueOf.
        if (enumeration != null) {
            dest.writeByte((byte)1);
            dest.writeString(enumeration.name());
        }
        else {
            dest.writeByte((byte)0);
        }
    }

    /**
     * Get image suffix for a device file name
     */
    public static String getImageSuffix(String aFileName, String aOSVersion) {
        // Names not matching devicePattern give null. Examples: "iPad_2048x1536_x" gives "@2x",
        // "iPhone_2208x1242_x" gives "@3x", "iPad_1024x768_x" gives null, and "iPhone_1136x640_x"
        // gives null with aOSVersion "5.1" but "@2x" without one. A non-null aOSVersion must parse
        // as a number.
        if (aFileName == null) {
            return null;
        }

        Matcher m = devicePattern.matcher(aFileName);
        if (!m.matches()) {
            return null;
        }
        boolean isPhone = m.group(1).equals("iPhone");
        int width = Integer.valueOf(m.group(2));
        int height = Integer.valueOf(m.group(3));

        if (!isPhone && width == 1024 && height == 768) {
            return null;
        }
        if (!isPhone && width == 2048 && height == 1536) {
            return "@2x";
        }
        if (isPhone && width == 2208 && height == 1242) {
            return "@3x";
        }
        if (aOSVersion != null && Double.valueOf(aOSVersion) <= 5.1 && isPhone && (width == 960 || width == 1136) && height == 640) {
            return null;
        }
        if (isPhone) {
            return "@2x";
        }
        return null;
    }

    /**
     * Append image suffix
     */
    public static String appendImageSuffix(String aFileName, String aSuffix) {
        if (aSuffix == null) {
            return aFileName;
        }
        Matcher m = suffixPattern.matcher(aFileName);
        return m.replaceFirst("$1" + aSuffix + "$2");
    }

    /**
     * Resolve image path and name
     */
    public static String resolveImagePath(String aFileName, int aDensity){
        boolean exists = false;
        int i = aDensity;
        while( !exists ){
            File tImage = new File(aFileName);
            if( tImage.exists() ){
                exists = true;
            }
            else{
                String ext = aFileName.substring(aFileName.lastIndexOf(".")+1);
                String image4x = "";
                if( ext.equals("jpeg") ){
                    image4x = aFileName.substring( aFileName.length() - 8, aFileName.length() ); //@3x.jpeg
                }
                else{
                    image4x = aFileName.substring( aFileName.length() - 7, aFileName.length() ); //@3x.png
                }
                // A trailing single-digit "@Nx" is removed so the next density replaces it instead
                // of stacking.
                if( image4x.matches("@\\dx\\..*") ) {
                    aFileName = aFileName.replace(aFileName.substring(aFileName.lastIndexOf(".") - 3, aFileName.lastIndexOf(".")), "");
                }

                if( i == 0 ) {
                    return appendImageSuffix( aFileName, null );
                }
                else{
                    aFileName = appendImageSuffix( aFileName, "@"+i+"x" );
                }
                i--;
            }
        }
        return aFileName;
    }

    /**
     * Check Kindle device
     */

    public static boolean isKindleDevice() {
        // True when both manufacturer and model equal the listed strings, or when the model starts
        // with "KF" whatever the manufacturer.
        return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire") ||
                Build.MODEL.startsWith("KF");
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Check Tablet
     */
    public static boolean isTablet(Context aContext) {
        // True for the large and xlarge screen-size classes of the current configuration; small
        // and normal give false.
        boolean xlarge = ((aContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((aContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Append arguments to url
     */
    public static String appendQueryParams(String url, Map<String, String> queryParams) {
        // An empty map returns url even when it is null, while a null map throws. Values are
        // encoded, keys are appended as they are, and a null value becomes "key=".
        if (queryParams.isEmpty()) {
            return url;
        }
        if (url == null) {
            return null;
        }
        String result;

        // Separator: "?" when the url has no query, nothing when it already ends with "&",
        // otherwise "&". Example: "p?x=1" with k mapped to "a b" gives "p?x=1&k=a%20b".
        if (!url.contains("?")) {
            result = "?";
        }
        else if (url.endsWith("&")) {
            result = "";
        }
        else {
            result = "&";
        }
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            // "&" goes between entries but not before the first, which already follows the chosen
            // separator; parameters keep the map's iteration order.
            if (!result.isEmpty() && !result.endsWith("&") && !result.endsWith("?")) {
                result += "&";
            }
            result += entry.getKey() + "=";
            result += entry.getValue() != null ? Uri.encode(entry.getValue()) : "";
        }

        return url + result;
    }

}
