/*
 * Uses reflection to replace a static default Typeface field with a font loaded from the app's
 * assets. Views that read that field afterwards get the asset font.
 */
package com.norreren.socialtracker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Puts an asset font in place of one of Typeface's default fonts, so that views using that default
 * show the app's font.
 */
public class FontHelper {

    /**
     * staticTypefaceFieldName is the name of the Typeface field to replace, such as "MONOSPACE".
     * Where the platform refuses the replacement, the app keeps its default font.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // The target is null because the field is static. setAccessible is needed because the
            // field is not public.
            field.set(null, font);
        } catch (Exception e) {
            Log.w("FontHelper", "Default font kept: " + e);
        }
    }
}
