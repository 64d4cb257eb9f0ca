package com.jaldetra.handy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws the gem icon into a {@link Bitmap} at any requested width. The shape is
 * kept as SVG-style path and polygon data in a 100-unit space, and how many of
 * its lines are drawn depends on the skin's cut tier.
 */
final class Diamond {

    private Diamond() {}

    // [TIER, PATH] pairs. A line is only drawn once the cut tier reaches TIER.
    private static final String[][] LINES = {
        {"0", "M15 40 L50 95 L85 40 L70 20 L30 20 Z"},
        {"1", "M15 40 L35 40 L50 40 L65 40 L85 40"},
        {"2", "M30 20 L50 25 L70 20"},
        {"2", "M50 25 L35 40"},
        {"2", "M50 25 L65 40"},
        {"3", "M30 20 L35 40"},
        {"3", "M70 20 L65 40"},
        {"3", "M35 40 L50 95"},
        {"3", "M65 40 L50 95"},
        {"4", "M50 25 L50 40"},
        {"4", "M50 40 L50 95"},
    };

    // The eight facets filled semi-transparently for the "sparkle" skin,
    // under the line set.
    private static final String[] FACETS = {
        "30,20 50,25 70,20 50,20",
        "30,20 15,40 35,40 50,25",
        "70,20 85,40 65,40 50,25",
        "50,25 35,40 50,40 65,40",
        "15,40 35,40 50,95",
        "35,40 50,40 50,95",
        "50,40 65,40 50,95",
        "65,40 85,40 50,95",
    };

    /** Cut tier for a skin id; unknown or null skins get the bare outline. */
    static int cut(String skin) {
        // A switch on a null String throws, so null is handled before the switch.
        if (skin == null) return 0;
        switch (skin) {
            case "facets": return 2;
            case "deep": return 3;
            case "gold":
            case "cut":
            case "float":
            case "sparkle": return 4;
            case "line": return 1;
            case "outline":
            default: return 0;
        }
    }

    /**
     * Returns a bitmap widthPx wide and widthPx * 1.05 tall (rounded). widthPx must be positive,
     * since createBitmap rejects a zero size.
     */
    static Bitmap render(String skin, int widthPx) {
        int cut = cut(skin);
        // Gold skins get the accent; everything else the chalk line.
        boolean gold = "gold".equals(skin) || "float".equals(skin) || "sparkle".equals(skin);
        int colour = gold ? 0xFFE1FF00 : 0xFFF2F2EA;

        // The shape lives in a 100-unit space; the bitmap is 5% taller than it
        // is wide.
        float scale = widthPx / 100f;
        // For example, 192 px wide gives 201.6, rounded to 202 px tall.
        int height = Math.round(widthPx * 105f / 100f);

        Bitmap bmp = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        // The facets are filled before any line is stroked, so the lines stay on top of them.
        if ("sparkle".equals(skin)) {
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(colour);
            // setColor also replaces alpha, so the half alpha has to be set after it.
            fill.setAlpha(128);
            for (String facet : FACETS) {
                cv.drawPath(polygon(facet, scale), fill);
            }
        }

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        // The stroke is 1.2 shape units wide, so it scales with the icon. At 192 px that is 2.304
        // px.
        line.setStrokeWidth(1.2f * scale);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(colour);
        for (String[] ln : LINES) {
            // Tier 4 draws all eleven lines. Tier 0 draws only the outer outline.
            if (Integer.parseInt(ln[0]) <= cut) {
                cv.drawPath(path(ln[1], scale), line);
            }
        }
        return bmp;
    }

    /**
     * Matches a command letter or a signed decimal number. Commas and spaces fall between matches
     * and are skipped.
     */
    private static final Pattern TOKEN = Pattern.compile("[MLZ]|-?\\d+(?:\\.\\d+)?");

    /** Parse the tiny subset of SVG path data used here (M, L, Z). */
    private static Path path(String d, float scale) {
        Path p = new Path();
        Matcher m = TOKEN.matcher(d);
        // Starts as M, so coordinates given before any command move rather than draw.
        String cmd = "M";
        while (m.find()) {
            String t = m.group();
            if ("M".equals(t) || "L".equals(t)) { cmd = t; continue; }
            if ("Z".equals(t)) { p.close(); continue; }
            float x = Float.parseFloat(t) * scale;
            // A trailing unpaired number is dropped. A letter in the y slot makes parseFloat
            // throw.
            if (!m.find()) break;
            float y = Float.parseFloat(m.group()) * scale;
            if ("M".equals(cmd)) p.moveTo(x, y); else p.lineTo(x, y);
        }
        return p;
    }

    /** Parse an SVG-style "x,y x,y ..." point list into a closed path. */
    private static Path polygon(String points, float scale) {
        Path p = new Path();
        // trim keeps a leading space from producing an empty first point. Each point must be
        // "x,y".
        String[] pts = points.trim().split("\\s+");
        for (int i = 0; i < pts.length; i++) {
            String[] xy = pts[i].split(",");
            float x = Float.parseFloat(xy[0]) * scale;
            float y = Float.parseFloat(xy[1]) * scale;
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        return p;
    }
}
