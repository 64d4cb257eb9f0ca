/*
 * Loads account data over HTTP, caches it through Session and redraws every placed RankWidget from
 * that cache. fetch, login, guide and logout talk to the server, and paint reads Session back for
 * each widget id. For each widget, span picks a size in dp from the host's options, and fit splits
 * that size between the avatar and the text column. fitSize then searches for a text size using
 * Paint measurements from textWidth and lineDp. A 401 reply to fetch or guide clears the session
 * and repaints the widgets as signed out.
 */
package com.jaldetra.handy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class WidgetUpdater {
    private WidgetUpdater() {}

    /**
     * Builds fresh RemoteViews for each widget id and pushes them with updateAppWidget, so nothing
     * from an earlier update carries over; with no placed widgets the loop does nothing.
     */
    static void paint(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, RankWidget.class);
        int[] ids = manager.getAppWidgetIds(name);
        SharedPreferences prefs = Session.prefs(context);
        boolean signedIn = Session.signedIn(context);

        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            Bundle bounds = manager.getAppWidgetOptions(id);
            int[] span = span(context, bounds);
            int width = span[0];
            int height = span[1];
            if (signedIn) {
                int level = prefs.getInt(Session.LEVEL, 1);
                String rank = prefs.getString(Session.RANK, "");
                String skin = prefs.getString(Session.SKIN, "outline");
                String label = context.getString(R.string.level_fmt, level);
                // The avatar bitmap comes from Diamond.render for the stored skin, and fit sets
                // its on-screen size afterwards.
                views.setImageViewBitmap(R.id.widget_avatar, Diamond.render(skin, 256));
                views.setTextViewText(R.id.widget_level, label);
                views.setTextViewText(R.id.widget_rank, rank);
                views.setViewVisibility(R.id.widget_rank, View.VISIBLE);
                fit(context, views, width, height, label, rank);
            } else {
                String label = context.getString(R.string.app_name);
                views.setImageViewResource(R.id.widget_avatar, R.drawable.ic_seal);
                views.setTextViewText(R.id.widget_level, label);
                // Signed out, only the app name shows, so the rank line is removed with GONE and
                // fit gets an empty rank, which sizes the text for a single line.
                views.setViewVisibility(R.id.widget_rank, View.GONE);
                fit(context, views, width, height, label, "");
            }
            // Set on the root view, the click target covers the whole widget.
            views.setOnClickPendingIntent(R.id.widget_root, click(context, prefs, signedIn));
            manager.updateAppWidget(id, views);
        }
    }

    /**
     * Returns {width, height} in dp. Landscape pairs the max width with the min height, and
     * portrait pairs the min width with the max height.
     */
    private static int[] span(Context context, Bundle bounds) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int width = landscape
                ? bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                : bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int height = landscape
                ? bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                : bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        // A missing or zero option falls back to the min value, and any result under 80 wide or 32
        // high becomes 110 or 40; an empty Bundle therefore yields {110, 40}.
        if (width <= 0) width = bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        if (height <= 0) height = bounds.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40);
        return new int[] { width >= 80 ? width : 110, height >= 32 ? height : 40 };
    }

    private static void fit(Context context, RemoteViews views, int widgetWidth,
            int widgetHeight, String level, String rank) {
        boolean hasRank = rank != null && !rank.isEmpty();
        // With {110, 40}, usable height is 36 and width 88. The avatar starts at
        // round(36*56/60)=34 wide, under the cap of round(88*0.46)=40, which leaves 54 dp for
        // text.
        int usableHeight = Math.max(28, widgetHeight - 4);
        int usableWidth = Math.max(72, widgetWidth - 22);

        // The avatar keeps a 56:60 width-to-height ratio.
        int idealAvatarHeight = usableHeight;
        int avatarWidth = Math.round(idealAvatarHeight * 56f / 60f);
        int maxAvatarWidth = Math.round(usableWidth * 0.46f);
        // The avatar may take at most 46% of the usable width; when capped, its height is
        // recomputed from the width to keep the ratio.
        if (avatarWidth > maxAvatarWidth) {
            avatarWidth = maxAvatarWidth;
            idealAvatarHeight = Math.round(avatarWidth * 60f / 56f);
        }

        int textWidth = usableWidth - avatarWidth;
        // The text column is kept at least 36 dp wide, and the avatar shrinks to make room but
        // never below 24 dp.
        if (textWidth < 36) {
            textWidth = 36;
            avatarWidth = Math.max(24, usableWidth - textWidth);
            idealAvatarHeight = Math.round(avatarWidth * 60f / 56f);
        }

        // Two dp are held back as slack in the search. occupied is then the measured width of the
        // wider line at the chosen size.
        float textSize = fitSize(context, level, rank, textWidth - 2, usableHeight, hasRank);
        float occupied = textWidth(context, level, textSize, true);
        if (hasRank) occupied = Math.max(occupied, textWidth(context, rank, textSize, false));
        // Width left over by the text lets the avatar grow, bounded by the height.
        float spare = textWidth - occupied;
        // Unused text width over 2 dp widens the avatar, limited by the remaining height converted
        // to width at 56:60, with the height clamped to usableHeight; the text size chosen above
        // stays as it is.
        if (spare > 2f) {
            int grow = Math.round(spare);
            int heightRoom = usableHeight - idealAvatarHeight;
            if (heightRoom > 0) {
                int maxByHeight = Math.round(heightRoom * 56f / 60f);
                avatarWidth += Math.min(grow, maxByHeight);
                idealAvatarHeight = Math.min(usableHeight, Math.round(avatarWidth * 60f / 56f));
            }
        }

        // setViewLayoutWidth and setViewLayoutHeight exist only from Android 12 (API 31). On older
        // versions the avatar keeps its layout size, while the text sizes below still apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewLayoutWidth(R.id.widget_avatar, avatarWidth, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_avatar, idealAvatarHeight, TypedValue.COMPLEX_UNIT_DIP);
        }
        // Both lines get the one size fitSize checked against the bold level line and the regular
        // rank line.
        views.setTextViewTextSize(R.id.widget_level, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.widget_rank, TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    // Binary search for the largest text size that fits the given box.
    private static float fitSize(Context context, String level, String rank,
            int textWidth, int availableHeight, boolean hasRank) {
        // The search halves a 31 sp range 14 times, which narrows it to about 0.002 sp. If no
        // tried size fits, 11 sp is returned even though it overflows.
        float minSize = 11f;
        float maxSize = 42f;
        float best = minSize;

        for (int i = 0; i < 14; i++) {
            float size = (minSize + maxSize) / 2f;
            float width = textWidth(context, level, size, true);
            int lines = 1;
            if (hasRank) {
                width = Math.max(width, textWidth(context, rank, size, false));
                lines = 2;
            }
            float height = lineDp(context, size);
            // With a rank, the block is two lines plus 2 dp tall, and the wider of the two lines
            // must fit the width.
            if (lines > 1) height = height * lines + 2;
            if (width <= textWidth && height <= availableHeight) {
                best = size;
                minSize = size;
            } else {
                maxSize = size;
            }
        }
        return best;
    }

    /**
     * Converts the sp size to pixels with the current display metrics, takes the default font's
     * ascent-to-descent height, and divides by density to get dp, the unit fit works in.
     */
    private static float lineDp(Context context, float spSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spSize, metrics));
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (fm.descent - fm.ascent) / metrics.density;
    }

    /**
     * Null or empty text measures 0. Bold switches to the default bold typeface, so the level line
     * is measured in bold and the rank in regular, using the same sp-to-dp conversion as lineDp.
     */
    private static float textWidth(Context context, String text, float spSize, boolean bold) {
        if (text == null || text.isEmpty()) return 0f;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spSize, metrics));
        return paint.measureText(text) / metrics.density;
    }

    /**
     * Signed in opens the stored play address, and signed out opens LoginActivity. Request codes 1
     * and 0 keep the two PendingIntents apart. FLAG_IMMUTABLE states the mutability that Android
     * 12 and later demand.
     */
    private static PendingIntent click(Context context, SharedPreferences prefs, boolean signedIn) {
        Intent intent;
        if (signedIn) {
            String target = prefs.getString(Session.PLAY, "https://www.widgetapp.example/play.php");
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        } else {
            intent = new Intent(context, LoginActivity.class);
        }
        // NEW_TASK is needed because the activity is started from outside any existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, signedIn ? 1 : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns true when the outcome is final and false when it should be retried. Signed out, it
     * only repaints. A 401 clears the session, repaints and returns true. Any other non-200 status
     * or any exception returns false with the cache untouched.
     */
    static boolean fetch(Context context) {
        if (!Session.signedIn(context)) {
            paint(context);
            return true;
        }
        String token = Session.prefs(context).getString(Session.TOKEN, "");
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://www.widgetapp.example/api/widget.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            // The token is sent in both the Bearer Authorization header and the custom header.
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-JaldeTra-Token", token);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Session.clear(context);
                paint(context);
                return true;
            }
            if (status != HttpURLConnection.HTTP_OK) return false;
            // save overwrites every field, so a field missing from the reply falls back to its
            // default.
            JSONObject responseBody = new JSONObject(read(connection.getInputStream()));
            Session.save(context, token, responseBody);
            paint(context);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Throws on network or JSON failure; otherwise returns the parsed body with the HTTP status
     * added as "_status". Nothing is stored here.
     */
    static JSONObject login(String login, String password) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://www.widgetapp.example/api/widget-login.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            JSONObject body = new JSONObject();
            body.put("login", login);
            body.put("password", password);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so the fixed streaming
            // length matches what is written.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload);
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            // Error replies are read from the error stream, and a null stream parses as an empty
            // object, so only "_status" is present.
            String responseBody = stream == null ? "{}" : read(stream);
            JSONObject response = new JSONObject(responseBody);
            response.put("_status", status);
            return response;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Asks with the token when signed in. A 401 clears the session, repaints and retries once
     * anonymously. Returns null unless the final reply has status 200 and a "sections" key.
     */
    static JSONObject guide(Context context) {
        boolean signedIn = Session.signedIn(context);
        JSONObject response = guideRequest(context, signedIn);
        if (response != null && response.optInt("_status", 0) == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Session.clear(context);
            paint(context);
            response = guideRequest(context, false);
        }
        if (response == null || response.optInt("_status", 0) != HttpURLConnection.HTTP_OK
                || !response.has("sections")) return null;
        return response;
    }

    /**
     * Never throws: any failure returns null, and the status is added under "_status" as in login.
     */
    private static JSONObject guideRequest(Context context, boolean authed) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://www.widgetapp.example/api/app-info.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json");
            if (authed) {
                String token = Session.prefs(context).getString(Session.TOKEN, "");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("X-JaldeTra-Token", token);
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            String responseBody = stream == null ? "{}" : read(stream);
            JSONObject reply = new JSONObject(responseBody);
            reply.put("_status", status);
            return reply;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Local state is cleared and repainted before the request, so the widget signs out even if the
     * server call fails. The call is skipped without a token, uses 8-second timeouts and ignores
     * the response.
     */
    static void logout(Context context) {
        String token = Session.prefs(context).getString(Session.TOKEN, "");
        Session.clear(context);
        paint(context);
        if (token.isEmpty()) return;
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://www.widgetapp.example/api/widget-logout.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-JaldeTra-Token", token);
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * readLine drops line terminators, so the lines are joined with nothing between them; closing
     * the reader also closes the stream.
     */
    private static String read(InputStream stream) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }
}
