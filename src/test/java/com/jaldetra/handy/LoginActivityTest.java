/*
 * Robolectric tests of LoginActivity: the sign-in form, the dashboard, the guide board, the widget
 * pin and sign-out, each run against a new ApiStandIn server started before every test. A test
 * opens the screen with open and drives it through clicks. It uses Host to wait for replies that
 * arrive on other threads, then checks views, Session prefs or the server's own state. The text,
 * bitmap and find helpers read back what was painted.
 */
package com.jaldetra.handy;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import widgetapp.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiStandIn api;
    private ActivityController<LoginActivity> controller;
    private LoginActivity screen;

    @Before
    public void startStandIn() throws Exception {
        // A new ApiStandIn per test starts with no sessions and no failure counts, so throttling
        // in one test never carries into another.
        api = ApiStandIn.start();
    }

    @After
    public void closeScreen() {
        // Only tests that called open have a controller; tearing the activity down keeps it from
        // outliving its test.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void signInShowsTheDashboardAndSavesTheSession() throws Exception {
        open();
        // The spaces around the login are deliberate: ApiStandIn matches logins exactly, so
        // success shows the screen trims them, and the saved USER is the server's username, Ana,
        // not the typed text.
        submit(" ana ", "crystal-7");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.account_box).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.login_box).getVisibility());
        assertEquals("Ana", Session.prefs(context).getString(Session.USER, ""));
        assertEquals("", text(R.id.password));
    }

    @Test
    public void failedSignInsShowTheirErrorAndEnableSubmitAgain() throws Exception {
        open();
        // Each of five wrong passwords gets a 401 and the auth error, and ApiStandIn counts them
        // against the login ana.
        for (int i = 0; i < 5; i++) {
            submit("ana", "wrong");
            assertEquals(context.getString(R.string.auth_error), text(R.id.error));
        }
        // The sixth try reaches MAX_FAILURES, so even the right password is refused with 429,
        // shown as the throttle message.
        submit("ana", "crystal-7");
        assertEquals(context.getString(R.string.throttle), text(R.id.error));
        // bo was never throttled, so with the server stopped only the failed connection can
        // explain the network error shown here.
        api.stop();
        submit("bo", "gold-digger");
        assertEquals(context.getString(R.string.network_error), text(R.id.error));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error).getVisibility());
        assertFalse(Session.signedIn(context));
    }

    @Test
    public void dashboardShowsTheSessionsFigures() throws Exception {
        // Token t was never issued by ApiStandIn; only the saved figures are checked in this test.
        Session.save(context, "t", new JSONObject("{level: 7, rank: 'Deep', skin: 'deep', level_into: 995,"
                + " level_need: 1000, plan: 'Pro', plan_id: 'pro', streak: 3, accuracy: 88, solved: 40, best_streak: 9}"));
        open();
        assertEquals("Level 7", text(R.id.account_level));
        assertEquals("Deep", text(R.id.account_rank));
        // 995 of 1000 is 99.5 percent, yet the expected figure is 99: an unfinished level is never
        // shown as 100 here.
        assertEquals(context.getString(R.string.progress_fmt, 99), text(R.id.account_progress));
        TextView plan = screen.findViewById(R.id.account_plan);
        assertEquals("Pro", plan.getText().toString());
        assertEquals(R.drawable.badge_plan, shadowOf(plan.getBackground()).getCreatedFromResId());
        assertEquals(context.getColor(R.color.neon), plan.getCurrentTextColor());
        assertEquals("3", text(R.id.account_streak));
        assertEquals("88%", text(R.id.account_accuracy));
        assertEquals("40", text(R.id.account_solved));
        assertEquals("9", text(R.id.account_best));
        assertEquals(384, bitmap(screen.findViewById(R.id.account_avatar)).getWidth());
        // Robolectric's AppWidgetManager shadow reports no pin support unless a test turns it on,
        // so the pin button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pin).getVisibility());
    }

    @Test
    public void dashboardRulesAndTheGemsCut() throws Exception {
        // Empty plan and plan_id make the badge fall back to Free; 2 of 3 is 66.7 percent,
        // expected as 67.
        Session.save(context, "t", new JSONObject("{level_into: 2, level_need: 3, plan: '', plan_id: ''}"));
        open();
        assertEquals(context.getString(R.string.progress_fmt, 67), text(R.id.account_progress));
        TextView plan = screen.findViewById(R.id.account_plan);
        assertEquals("Free", plan.getText().toString());
        assertEquals(R.drawable.badge_free, shadowOf(plan.getBackground()).getCreatedFromResId());
        assertEquals(context.getColor(R.color.ink), plan.getCurrentTextColor());
        // The dead token's refresh and board load sign out in the background: let them finish first.
        Host.work(context, "jaldetra-widget-now");
        Host.until(() -> ((ViewGroup) screen.findViewById(R.id.guide)).getChildCount() > 0);

        // This session is saved after the dead one was signed out; pausing and resuming must
        // repaint from it, and 10 of 10 shows progress_max instead of a percentage.
        Session.save(context, "t", new JSONObject("{level_into: 10, level_need: 10}"));
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        controller.pause().resume();
        assertEquals(context.getString(R.string.progress_max), text(R.id.account_progress));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pin).getVisibility());

        // cut maps a skin id to a number: null and unknown ids give 0, and line, facets, deep and
        // sparkle give 1 to 4.
        assertEquals(0, Diamond.cut(null));
        assertEquals(0, Diamond.cut("unknown"));
        assertEquals(1, Diamond.cut("line"));
        assertEquals(2, Diamond.cut("facets"));
        assertEquals(3, Diamond.cut("deep"));
        assertEquals(4, Diamond.cut("sparkle"));
        Bitmap gem = Diamond.render("deep", 192);
        assertEquals(192, gem.getWidth());
        assertEquals(202, gem.getHeight());
    }

    @Test
    public void pinAsksTheLauncherAndPlayOpensTheCachedPage() throws Exception {
        JSONObject reply = WidgetUpdater.login("bo", "gold-digger");
        Session.save(context, reply.getString("token"), reply);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        open();
        screen.findViewById(R.id.pin).performClick();
        // The shadow manager binds a RankWidget id when pinning is requested, so exactly one id
        // shows the click reached it.
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(context, RankWidget.class)).length);

        screen.findViewById(R.id.open_train).performClick();
        // The train button starts a VIEW intent on the play_url from bo's login reply, which
        // ApiStandIn builds from the login.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://www.widgetapp.example/play.php?user=bo", play.getDataString());
    }

    @Test
    public void signOutClearsTheSessionAndEndsTheToken() throws Exception {
        open();
        submit("bo", "gold-digger");
        String token = Session.prefs(context).getString(Session.TOKEN, "");
        // The refresh that sign-in starts would save the session again if it landed after sign-out.
        Host.work(context, "jaldetra-widget-now");
        screen.findViewById(R.id.sign_out).performClick();
        Host.until(() -> screen.findViewById(R.id.login_box).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.account_box).getVisibility());
        assertFalse(Session.signedIn(context));

        // ApiStandIn answers 401 to any token it no longer holds, so this shows sign-out also
        // ended the session on the server, not only in the prefs.
        HttpURLConnection stats = (HttpURLConnection) new URL("https://www.widgetapp.example/api/widget.php").openConnection();
        stats.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, stats.getResponseCode());
    }

    @Test
    public void guideBoardIsPaintedForTheSignedInUser() throws Exception {
        open();
        submit("ana", "crystal-7");
        LinearLayout guide = screen.findViewById(R.id.guide);
        // The lead is built from the server's username and level, and appears only once the board
        // reply has been painted.
        Host.until(() -> find(guide, "Ana, you are level 5.") != null);
        // Title, lead, and a card for ranks and one for rewards: levelbox is not shown.
        assertEquals(4, guide.getChildCount());
        assertEquals("The guide", ((TextView) guide.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.card_bg, shadowOf(guide.getChildAt(2).getBackground()).getCreatedFromResId());
        // Row colours follow the server's state: Facets is Ana's current rank (neon), Line is
        // behind her (text) and Deep is still ahead (muted).
        assertEquals(context.getColor(R.color.neon), find(guide, "Facets").getCurrentTextColor());
        assertEquals(context.getColor(R.color.text), find(guide, "Line").getCurrentTextColor());
        assertEquals(context.getColor(R.color.muted), find(guide, "Deep").getCurrentTextColor());
        assertEquals("YOUR RANK", ((TextView) ((ViewGroup) find(guide, "Facets").getParent()).getChildAt(0)).getText());
        ViewGroup facets = (ViewGroup) find(guide, "Facets").getParent().getParent();
        assertEquals(192, bitmap((ImageView) facets.getChildAt(0)).getWidth());
        // An earned reward is painted in the text colour; the next one shows solved over required,
        // Ana's 132 of 500.
        assertEquals(context.getColor(R.color.text), find(guide, "100 puzzles solved").getCurrentTextColor());
        assertEquals("132 / 500", find(guide, "132 / 500").getText().toString());
    }

    @Test
    public void guideFallsBackUnsignedOnADeadTokenAndHidesWhenItFails() throws Exception {
        // A token ApiStandIn never issued makes app-info answer 401; guide is expected to sign out
        // and return the board for a signed-out user.
        Session.save(context, "dead", new JSONObject());
        JSONObject board = WidgetUpdater.guide(context);
        assertEquals("Sign in to see where you stand.", board.getString("lead"));
        assertFalse(Session.signedIn(context));

        LinearLayout host = new LinearLayout(context);
        GuideBoard.paint(context, host, board);
        assertEquals(View.VISIBLE, host.getVisibility());
        // paint must also hide a host it has already shown when the board has no sections.
        GuideBoard.paint(context, host, new JSONObject("{sections: []}"));
        assertEquals(View.GONE, host.getVisibility());
        api.stop();
        assertNull(WidgetUpdater.guide(context));
    }

    private void open() {
        // setup takes the activity through create, start, resume and visible, as a launch would.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        screen = controller.get();
    }

    /** Types into the screen's fields, taps submit and waits for the reply to enable it again. */
    private void submit(String login, String password) throws Exception {
        ((TextView) screen.findViewById(R.id.login)).setText(login);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        View submit = screen.findViewById(R.id.submit);
        submit.performClick();
        // Submit is disabled at once and the request completes off the main thread, so the button
        // coming back enabled marks the reply's arrival, success or error.
        assertFalse(submit.isEnabled());
        Host.until(submit::isEnabled);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static TextView find(View view, String text) {
        // contentEquals compares the CharSequence as displayed, so styled text still matches; the
        // search is depth-first and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
