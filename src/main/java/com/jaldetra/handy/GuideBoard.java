/*
 * Turns a board JSON object into a tree of views inside a caller-supplied LinearLayout. paint
 * clears and fills the host, and hands each section that is shown to section, which builds a card.
 * Inside a card, each row goes to rank or reward depending on the section id, and a thin divider
 * goes between rows. All of these share the same helpers for text styling, colours, layout params
 * and dp conversion, so sizes scale with screen density.
 */
package com.jaldetra.handy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays out the guide board JSON: a title and lead, then one card per section,
 * with each row drawn either as a rank (gem icon, name, details) or as a
 * reward line. A missing or empty board hides the host.
 */
final class GuideBoard {

    private GuideBoard() {}

    static void paint(Context c, LinearLayout host, JSONObject board) {
        // Clearing comes before the null check, so a reload never stacks a second copy and a null
        // board leaves the host empty as well as hidden.
        host.removeAllViews();
        if (board == null) { host.setVisibility(View.GONE); return; }

        JSONArray sections = board.optJSONArray("sections");
        // Only the array's length is checked, so a board whose sections are all null or skipped
        // (say only "bezel") still shows the title and lead with no cards.
        if (sections == null || sections.length() == 0) {
            host.setVisibility(View.GONE);
            return;
        }

        host.setVisibility(View.VISIBLE);

        TextView title = text(c, 22, Typeface.BOLD, color("text"));
        title.setText(board.optString("title", ""));
        LinearLayout.LayoutParams tp = params();
        tp.topMargin = dp(c, 28);
        host.addView(title, tp);

        String lead = board.optString("lead", "");
        if (!lead.isEmpty()) {
            TextView lv = text(c, 14, Typeface.NORMAL, color("muted"));
            lv.setText(lead);
            LinearLayout.LayoutParams lp = params();
            lp.topMargin = dp(c, 6);
            host.addView(lv, lp);
        }

        for (int i = 0; i < sections.length(); i++) {
            JSONObject sec = sections.optJSONObject(i);
            if (sec == null) continue;
            // Sections without an id default to "" and are therefore shown.
            String id = sec.optString("id", "");
            // These sections are not shown on the board.
            if ("bezel".equals(id) || "frame".equals(id) || "levelbox".equals(id)) continue;
            host.addView(section(c, sec), cardParams(c));
        }
    }

    private static LinearLayout section(Context c, JSONObject sec) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.card_bg);
        int pad = dp(c, 16);
        box.setPadding(pad, pad, pad, pad);

        TextView h = text(c, 18, Typeface.BOLD, color("text"));
        h.setText(sec.optString("title", ""));
        box.addView(h);

        String lead = sec.optString("lead", "");
        if (!lead.isEmpty()) {
            TextView lv = text(c, 13, Typeface.NORMAL, color("muted"));
            lv.setText(lead);
            LinearLayout.LayoutParams lp = params();
            lp.topMargin = dp(c, 4);
            box.addView(lv, lp);
        }

        JSONArray rows = sec.optJSONArray("rows");
        // Only a section whose id is exactly "ranks" draws rank rows; every other section draws
        // its rows as reward lines.
        boolean ranks = "ranks".equals(sec.optString("id", ""));
        // Without a rows array, the card keeps just its heading and optional lead.
        if (rows == null) return box;

        // shown counts only non-null rows, so skipped entries add no dividers: rows [null, a, b]
        // give a divider only before b.
        int shown = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;

            // A divider goes between rows drawn, never above the first.
            if (shown++ > 0) {
                View line = new View(c);
                line.setBackgroundColor(0xFF2A2A2A);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1));
                lp.topMargin = dp(c, 12);
                box.addView(line, lp);
            }

            View r = ranks ? rank(c, row) : reward(c, row);
            LinearLayout.LayoutParams rp = params();
            rp.topMargin = dp(c, 12);
            box.addView(r, rp);
        }

        return box;
    }

    /** One rank: its gem, the name in its state colour, details and what it asks. */
    private static LinearLayout rank(Context c, JSONObject row) {
        LinearLayout line = new LinearLayout(c);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(c);
        icon.setContentDescription(row.optString("name", ""));
        // The row's own gem skin, shown slightly taller than wide.
        icon.setImageBitmap(Diamond.render(row.optString("id", "outline"), 192));
        // The bitmap is rendered 192 px wide (202 px tall after the 5% extra height) and then
        // scaled into a 52×56 dp box. A row without an id falls back to the outline skin.
        line.addView(icon, new LinearLayout.LayoutParams(dp(c, 52), dp(c, 56)));

        LinearLayout names = new LinearLayout(c);
        names.setOrientation(LinearLayout.VERTICAL);

        // With no state, a rank is treated as "ahead", so its name is muted and its mark is muted
        // too.
        String state = row.optString("state", "ahead");
        String mark = row.optString("mark", "");
        if (!mark.isEmpty()) {
            TextView mk = text(c, 11, Typeface.BOLD, markColor(state));
            mk.setText(mark);
            names.addView(mk);
        }

        TextView name = text(c, 16, Typeface.BOLD, nameColor(state));
        name.setText(row.optString("name", ""));
        LinearLayout.LayoutParams np = params();
        // The 1 dp nudge applies only when a mark sits above the name.
        if (!mark.isEmpty()) np.topMargin = dp(c, 1);
        names.addView(name, np);

        TextView meta = text(c, 13, Typeface.NORMAL, color("muted"));
        // The meta line is always added, even when metaLine returns "", which leaves an empty 13
        // sp line under the name.
        meta.setText(metaLine(row));
        LinearLayout.LayoutParams mp = params();
        mp.topMargin = dp(c, 2);
        names.addView(meta, mp);

        String asks = row.optString("asks", "");
        if (!asks.isEmpty()) {
            TextView a = text(c, 13, Typeface.NORMAL, color("text"));
            a.setText(asks);
            LinearLayout.LayoutParams ap = params();
            ap.topMargin = dp(c, 4);
            names.addView(a, ap);
        }

        LinearLayout.LayoutParams bp = params();
        bp.leftMargin = dp(c, 12);
        line.addView(names, bp);

        return line;
    }

    /** One reward row: its label and an optional mark beneath. */
    private static LinearLayout reward(Context c, JSONObject row) {
        LinearLayout t = new LinearLayout(c);
        t.setOrientation(LinearLayout.VERTICAL);

        String state = row.optString("state", "ahead");
        // Reward labels use the same state colours as rank names, at 15 sp and not bold.
        TextView label = text(c, 15, Typeface.NORMAL, nameColor(state));
        label.setText(row.optString("label", ""));
        t.addView(label);

        String mark = row.optString("mark", "");
        if (!mark.isEmpty()) {
            TextView m = text(c, 12, Typeface.BOLD, markColor(state));
            m.setText(mark);
            LinearLayout.LayoutParams mp = params();
            mp.topMargin = dp(c, 2);
            t.addView(m, mp);
        }

        return t;
    }

    /** "level · meta · plan", each part optional, joined by " · ". */
    private static String metaLine(JSONObject row) {
        String level = row.optString("level", "");
        String meta = row.optString("meta", "");
        String plan = row.optString("plan", "");
        // Parts are appended only when non-empty, so separators never double: level "3", meta "",
        // plan "Pro" gives "3 · Pro". All three empty gives "".
        if (!meta.isEmpty()) level = level.isEmpty() ? meta : level + " · " + meta;
        if (!plan.isEmpty()) level = level.isEmpty() ? plan : level + " · " + plan;
        return level;
    }

    /**
     * "now" is neon and "ahead" is muted. Any other state, including unknown ones, gets the plain
     * text colour.
     */
    private static int nameColor(String state) {
        if ("now".equals(state)) return color("neon");
        if ("ahead".equals(state)) return color("muted");
        return color("text");
    }

    private static int markColor(String state) {
        // Marks are neon only for "now". Every other state, known or not, gets muted.
        return color("now".equals(state) ? "neon" : "muted");
    }

    /**
     * Any key other than "neon" or "muted", including "text" and typos, falls through to the chalk
     * colour.
     */
    private static int color(String what) {
        switch (what) {
            case "neon": return 0xFFE1FF00;
            case "muted": return 0xFF9A9B8C;
            default: return 0xFFF2F2EA;
        }
    }

    private static TextView text(Context c, int sp, int style, int colour) {
        TextView v = new TextView(c);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTypeface(Typeface.DEFAULT, style);
        v.setTextColor(colour);
        // Adds 2 dp of extra space per line while keeping the multiplier at 1.
        v.setLineSpacing(dp(c, 2), 1f);
        return v;
    }

    private static LinearLayout.LayoutParams params() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Cards are spaced 14 dp apart; the first card also sits 14 dp below the title or lead.
     */
    private static LinearLayout.LayoutParams cardParams(Context c) {
        LinearLayout.LayoutParams lp = params();
        lp.topMargin = dp(c, 14);
        return lp;
    }

    private static int dp(Context c, int v) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
