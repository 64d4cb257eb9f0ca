package com.jaldetra.handy;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * First screen: sign in with login and password. After sign-in it shows a small
 * dashboard: the stone, rank, progress toward the next level, plan and stats,
 * plus buttons to pin the widget, open the play page and sign out. The public
 * guide board is shown below either way.
 */
public class LoginActivity extends Activity {

    /**
     * One thread runs sign-in, sign-out and guide loads in the order they were submitted. A guide
     * load queued after sign-out therefore sees the signed-out state.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private View loginBox, accountBox;
    private TextView error;
    private Button submit;
    // The public guide, loaded independently of the sign-in result.
    private LinearLayout guide;
    /**
     * Touched only on the main thread. Each loadGuide bumps it, so older results can be told apart
     * and dropped.
     */
    private int guideGen;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Content is drawn behind the system bars, which is why the scroller pads itself by the
        // insets below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_login);

        // Edge to edge: pad the scroller by the system bars, the cutout and the
        // keyboard so neither the sign-in box nor the board is covered.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.login_scroll), (v, win) -> {
            Insets i = win.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return win;
        });

        loginBox = findViewById(R.id.login_box);
        accountBox = findViewById(R.id.account_box);
        guide = findViewById(R.id.guide);
        error = findViewById(R.id.error);
        submit = findViewById(R.id.submit);
        EditText login = findViewById(R.id.login);
        EditText password = findViewById(R.id.password);

        submit.setOnClickListener(v -> {
            error.setVisibility(View.GONE);
            // Disabled until a reply arrives, so one press sends one request. Both the success and
            // failure paths turn it back on.
            submit.setEnabled(false);
            // The login is trimmed but the password is not, because spaces in a password count.
            String loginCode = login.getText().toString().trim();
            String loginPassword = password.getText().toString();

            executor.execute(() -> {
                try {
                    JSONObject r = WidgetUpdater.login(loginCode, loginPassword);
                    // A missing _status reads as 0, which is shown as an auth error, not a network
                    // error.
                    int status = r.optInt("_status", 0);
                    runOnUiThread(() -> {
                        submit.setEnabled(true);
                        // A 200 reply without a token still counts as a failed sign-in.
                        if (status == HttpURLConnection.HTTP_OK && r.has("token")) {
                            // The session is saved before the widget is painted and refreshed, so
                            // both see it.
                            Session.save(this, r.optString("token"), r);
                            password.setText("");
                            WidgetUpdater.paint(this);
                            RefreshWorker.now(this);
                            showAccount();
                            loadGuide();
                        } else {
                            // Only 429 shows the throttle message. Every other status shows the
                            // auth error.
                            showError(status == 429 ? R.string.throttle : R.string.auth_error);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        submit.setEnabled(true);
                        showError(R.string.network_error);
                    });
                }
            });
        });

        findViewById(R.id.pin).setOnClickListener(v -> pin());
        findViewById(R.id.open_train).setOnClickListener(v -> openTrain());
        findViewById(R.id.sign_out).setOnClickListener(v -> {
            executor.execute(() -> {
                // Sign-out runs on the same queue as guide loads. The reload that follows runs
                // after sign-out has finished.
                WidgetUpdater.logout(this);
                runOnUiThread(() -> { showLogin(); loadGuide(); });
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Session.signedIn(this)) {
            showAccount();
            RefreshWorker.now(this);
        } else {
            showLogin();
        }
        // The board is public, so it loads either way, and is re-read on every
        // return.
        loadGuide();
    }

    @Override
    protected void onDestroy() {
        // Interrupts any running task. A guide result posted afterwards is dropped by the
        // isFinishing check.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void showError(int resId) {
        error.setText(resId);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Fetch the public board off the main thread and paint it when it lands.
     * A failure paints nothing—GuideBoard hides the host on null.
     */
    private void loadGuide() {
        // Read and bumped on the main thread, before the task is queued.
        final int gen = ++guideGen;
        executor.execute(() -> {
            JSONObject board = WidgetUpdater.guide(this);
            // Read after the fetch, so it reflects any sign-in or sign-out that finished earlier
            // in the queue.
            final boolean signedIn = Session.signedIn(this);
            runOnUiThread(() -> {
                // A newer load may have started since; only the latest applies.
                if (gen != guideGen || isFinishing()) return;
                // Re-assert the login/account split from the sign-in state read
                // alongside the board.
                if (signedIn) showAccount(); else showLogin();
                GuideBoard.paint(this, guide, board);
            });
        });
    }

    private void showLogin() {
        loginBox.setVisibility(View.VISIBLE);
        accountBox.setVisibility(View.GONE);
    }

    private void showAccount() {
        loginBox.setVisibility(View.GONE);
        accountBox.setVisibility(View.VISIBLE);

        SharedPreferences p = Session.prefs(this);
        // With no cached stats the screen shows level 1 and no progress.
        int level = p.getInt(Session.LEVEL, 1);
        int into = p.getInt(Session.INTO, 0);
        int need = p.getInt(Session.NEED, 0);
        String rank = p.getString(Session.RANK, "");
        String skin = p.getString(Session.SKIN, "outline");

        ((TextView) findViewById(R.id.account_level)).setText(getString(R.string.level_fmt, level));
        ((TextView) findViewById(R.id.account_rank)).setText(rank);

        TextView progress = findViewById(R.id.account_progress);
        if (need > 0 && into < need) {
            int pct = Math.round(into * 100f / need);
            // The cap keeps 100% for the max text only. For example, 995 of 1000 rounds to 100 and
            // is shown as 99. A need of 0, or into at or above need, shows the max text instead.
            pct = Math.min(99, pct);
            progress.setText(getString(R.string.progress_fmt, pct));
        } else {
            progress.setText(R.string.progress_max);
        }

        // Plan chip: neutral style for the free plan, neon accent otherwise.
        // Without a cached plan id, fall back to deriving it from the label.
        TextView plan = findViewById(R.id.account_plan);
        String planName = p.getString(Session.PLAN, "Free");
        String planKey = p.getString(Session.PLAN_ID, "");
        // A stored empty name is treated as Free.
        if (planName == null || planName.isEmpty()) planName = "Free";
        if (planKey == null || planKey.isEmpty()) {
            // A label of "Free" in any letter case maps to free. Any other label gets the plan
            // styling.
            planKey = "Free".equalsIgnoreCase(planName) ? "free" : "pro";
        }
        plan.setText(planName);
        if ("free".equals(planKey)) {
            plan.setBackgroundResource(R.drawable.badge_free);
            plan.setTextColor(getColor(R.color.ink));
        } else {
            plan.setBackgroundResource(R.drawable.badge_plan);
            plan.setTextColor(getColor(R.color.neon));
        }

        ((TextView) findViewById(R.id.account_streak)).setText(String.valueOf(p.getInt(Session.STREAK, 0)));
        ((TextView) findViewById(R.id.account_accuracy)).setText(
                getString(R.string.accuracy_fmt, p.getInt(Session.ACCURACY, 0)));
        ((TextView) findViewById(R.id.account_solved)).setText(String.valueOf(p.getInt(Session.SOLVED, 0)));
        ((TextView) findViewById(R.id.account_best)).setText(String.valueOf(p.getInt(Session.BEST, 0)));

        ((ImageView) findViewById(R.id.account_avatar))
                .setImageBitmap(Diamond.render(skin, 384));

        // Show the pin button only where the launcher supports pinning.
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        findViewById(R.id.pin).setVisibility(
                mgr.isRequestPinAppWidgetSupported() ? View.VISIBLE : View.GONE);
    }

    /** Ask the launcher to pin the widget, where it supports that. */
    private void pin() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        // Checked again here because requestPinAppWidget needs launcher support.
        if (!mgr.isRequestPinAppWidgetSupported()) return;
        ComponentName provider = new ComponentName(this, RankWidget.class);
        // No configuration extras are passed and no success callback is requested.
        mgr.requestPinAppWidget(provider, null, null);
    }

    /** Open the play page in the browser. */
    private void openTrain() {
        // This address is used when no play link has been cached.
        String url = Session.prefs(this).getString(Session.PLAY, "https://www.stonesite.example/play.php");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
