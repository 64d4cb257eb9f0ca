/*
 * Keeps the signed-in user's token and widget profile fields in one private SharedPreferences
 * file, under the key constants declared here. save writes a whole server reply at once with a
 * default for each absent field, and signedIn treats any non-empty token as a session. clear wipes
 * every key, which the widget then paints as signed out.
 */
package com.jaldetra.handy;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class Session {
    private static final String PREF = "jaldetra_handy";

    static final String TOKEN = "token";
    static final String LEVEL = "level";
    static final String RANK = "rank";
    static final String SKIN = "skin";
    static final String PLAY = "play";
    static final String USER = "user";
    static final String SOLVED = "solved";
    static final String BEST = "best";
    static final String PLAN = "plan";
    static final String PLAN_ID = "plan_id";
    static final String ACCURACY = "accuracy";
    static final String STREAK = "streak";
    static final String INTO = "into";
    static final String NEED = "need";

    private Session() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * A missing token and an empty one both count as signed out, because the lookup defaults to
     * the empty string.
     */
    static boolean signedIn(Context context) {
        return !prefs(context).getString(TOKEN, "").isEmpty();
    }

    /**
     * Every key is rewritten in one editor and committed asynchronously with apply. A reply
     * lacking a field resets it to the default shown rather than keeping the old value, so level
     * falls back to 1 and skin to "outline". An empty or missing play_url is replaced by the fixed
     * play page address.
     */
    static void save(Context context, String token, JSONObject data) {
        String play = data.optString("play_url", "");
        prefs(context).edit()
                .putString(TOKEN, token)
                .putInt(LEVEL, data.optInt("level", 1))
                .putString(RANK, data.optString("rank", ""))
                .putString(SKIN, data.optString("skin", "outline"))
                .putString(PLAY, play.isEmpty() ? "https://www.widgetapp.example/play.php" : play)
                .putString(USER, data.optString("username", ""))
                .putInt(SOLVED, data.optInt("solved", 0))
                .putInt(BEST, data.optInt("best_streak", 0))
                .putString(PLAN, data.optString("plan", "Free"))
                .putString(PLAN_ID, data.optString("plan_id", ""))
                .putInt(ACCURACY, data.optInt("accuracy", 0))
                .putInt(STREAK, data.optInt("streak", 0))
                .putInt(INTO, data.optInt("level_into", 0))
                .putInt(NEED, data.optInt("level_need", 0))
                .apply();
    }

    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
