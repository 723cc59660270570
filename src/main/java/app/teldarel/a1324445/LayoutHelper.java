/*
 * Reads layout values from resources, so each device configuration can supply its own.
 */
package app.teldarel.a1324445;

import android.content.Context;

/**
 * Layout settings read from the app's resources.
 */
public class LayoutHelper {
    /**
     * Reads a boolean resource and throws Resources.NotFoundException when it is not defined.
     */
    static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width, in pixels, that the default column count is meant for.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
