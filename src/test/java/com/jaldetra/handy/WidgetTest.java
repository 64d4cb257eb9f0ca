/*
 * Robolectric tests of how RankWidget is painted: signed-out and signed-in content, the click
 * target, resizing, and how WidgetUpdater picks the avatar size and level text size from the
 * host's size options. paint pushes a size bundle, repaints and reads back the avatar's width and
 * height and the text size. This lets two placements be compared as arrays.
 */
package com.jaldetra.handy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

import widgetapp.ApiStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager host = shadowOf(manager);

    @Test
    public void widgetPaintsSignedOutThenSignedInAndRepaintsOnResize() throws Exception {
        ApiStandIn.start();
        int id = host.createWidget(RankWidget.class, R.layout.widget);
        View widget = host.getViewFor(id);
        // With no session the widget shows the app name, hides the rank and uses the seal image,
        // and a tap opens sign-in.
        assertEquals("Handy", text(widget, R.id.widget_level));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_rank).getVisibility());
        ImageView avatar = widget.findViewById(R.id.widget_avatar);
        assertEquals(R.drawable.ic_seal, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals(LoginActivity.class.getName(), click(widget).getComponent().getClassName());

        JSONObject reply = WidgetUpdater.login("ana", "crystal-7");
        Session.save(context, reply.getString("token"), reply);
        AppWidgetProvider provider = host.getAppWidgetProviderFor(id);
        // Calling onUpdate directly repaints from the saved session without waiting for a refresh.
        provider.onUpdate(context, manager, new int[] { id });
        assertEquals("Level 5", text(widget, R.id.widget_level));
        assertEquals("Facets", text(widget, R.id.widget_rank));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_rank).getVisibility());
        assertEquals(256, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        Intent play = click(widget);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://www.widgetapp.example/play.php?user=ana", play.getDataString());

        int small = avatar.getLayoutParams().width;
        // Min width 250 and max height 110 are the figures portrait uses, so the avatar must grow.
        Bundle bigger = sized(250, 0, 0, 110);
        manager.updateAppWidgetOptions(id, bigger);
        provider.onAppWidgetOptionsChanged(context, manager, id, bigger);
        assertTrue(avatar.getLayoutParams().width > small);
        // Lets the refresh queued during this test finish or retry before the test ends.
        Host.work(context, "jaldetra-widget-now");
    }

    /**
     * Native graphics mode gives real text measurement, which the rank-fitting checks below depend
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sizeIsPickedByOrientationAndTextFitsTheRank() throws Exception {
        int id = host.createWidget(RankWidget.class, R.layout.widget);
        // placed spans 200 to 300 wide and 60 to 120 tall, so orientation decides which pair is
        // used.
        Bundle placed = sized(200, 300, 60, 120);
        // Portrait: min width, max height. Landscape: max width, min height.
        assertArrayEquals(paint(id, sized(200, 0, 120, 0)), paint(id, placed), 0f);
        // Portrait must not use the landscape pair, 300 by 60.
        assertFalse(Arrays.equals(paint(id, sized(300, 0, 60, 0)), paint(id, placed)));
        // Below 80x32: 110x40.
        assertArrayEquals(paint(id, sized(110, 0, 40, 0)), paint(id, sized(60, 0, 20, 0)), 0f);
        // The +land qualifier switches to landscape, after which placed paints as 300 by 60.
        RuntimeEnvironment.setQualifiers("+land");
        assertArrayEquals(paint(id, sized(300, 0, 60, 0)), paint(id, placed), 0f);

        Session.save(context, "token", new JSONObject().put("rank", "Deep"));
        // Index 2 is the level line's text size, which shrinks as the rank text grows.
        float shortRank = paint(id, placed)[2];
        Session.save(context, "token", new JSONObject().put("rank", "Deep, the long way down"));
        assertTrue(paint(id, placed)[2] < shortRank);
        Session.save(context, "token", new JSONObject().put("rank", "Deep, the long way down".repeat(6)));
        // Six repeats of the long rank can't fit at any readable size, so the size stops at 11sp,
        // converted to pixels for this display.
        float eleven = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics());
        assertEquals(eleven, paint(id, placed)[2], 0.01f);
    }

    /** The avatar's width and height and the text size the widget is painted with. */
    private float[] paint(int id, Bundle options) {
        // WidgetUpdater.paint takes only the context, so the new size has to be stored with the
        // manager first.
        manager.updateAppWidgetOptions(id, options);
        WidgetUpdater.paint(context);
        View widget = host.getViewFor(id);
        View avatar = widget.findViewById(R.id.widget_avatar);
        return new float[] { avatar.getLayoutParams().width, avatar.getLayoutParams().height,
                ((TextView) widget.findViewById(R.id.widget_level)).getTextSize() };
    }

    /**
     * Sizes are in dp, the unit AppWidgetManager's size options use.
     */
    private static Bundle sized(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        return options;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Intent click(View widget) {
        // Clicking the root fires its pending intent, and the activity it started is read from the
        // application's shadow.
        widget.findViewById(R.id.widget_root).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
