/*
 * Reads and writes three launch-tracking values in a private SharedPreferences file: a launch
 * count, whether a five-star rating was given, and when an ad was last shown. Each save goes
 * through apply(), which updates the in-memory values at once and writes to disk in the
 * background. Each restore falls back to 0, false or time 0 when its key is absent.
 */
package com.ixnolix.halloween;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class GamePreferences {

    private static final String NUM_GAME_LAUNCH = "numGameLaunch";
    private static final String IS_FIVE_STAR_RATING = "isFiveStarRating";
    private static final String LAST_DATE_AD_SHOWN = "lastDateAdShown";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("GamePreferences", Context.MODE_PRIVATE);
    }

    public static int restoreNumGameLaunch(Context context) {
        return preferences(context).getInt(NUM_GAME_LAUNCH, 0);
    }

    public static void saveNumGameLaunch(Context context, int numGameLaunch) {
        preferences(context).edit().putInt(NUM_GAME_LAUNCH, numGameLaunch).apply();
    }

    public static boolean restoreIsFiveStarRating(Context context) {
        return preferences(context).getBoolean(IS_FIVE_STAR_RATING, false);
    }

    public static void saveIsFiveStarRating(Context context, boolean isFiveStarRating) {
        preferences(context).edit().putBoolean(IS_FIVE_STAR_RATING, isFiveStarRating).apply();
    }

    /** Time 0 means that no ad was ever shown. */
    public static Date restoreLastDateAdShown(Context context) {
        return new Date(preferences(context).getLong(LAST_DATE_AD_SHOWN, 0));
    }

    public static void saveLastDateAdShown(Context context) {
        // Takes no time argument and always stores the current clock in milliseconds, so callers
        // can only mark an ad as shown now.
        preferences(context).edit().putLong(LAST_DATE_AD_SHOWN, new Date().getTime()).apply();
    }
}
