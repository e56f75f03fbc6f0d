/*
 * Holds the dark colour palette and static helpers that style views built in code. dp() converts
 * density-independent values to pixels, shape() makes the rounded, bordered background used by
 * buttons and inputs, and window() colours the system bars and pads the root view for bars,
 * cutouts and the keyboard. button() and input() give their views full-width LinearLayout params
 * with vertical margins.
 */
package com.alex.framepro.offline;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Premium {
    static final int BG = Color.rgb(16, 20, 25);
    static final int SURFACE = Color.rgb(25, 30, 37);
    static final int CARD = Color.rgb(32, 38, 46);
    static final int ORANGE = Color.rgb(255, 138, 34);
    static final int MUTED = Color.rgb(167, 176, 189);
    static final int BORDER = Color.rgb(52, 58, 67);

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 1 dp at density 1.5 gives 1.5 +
     * 0.5 = 2 px, and 16 dp at density 2.0 gives 32 px.
     */
    static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    static GradientDrawable shape(Activity a, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(a, 16));
        d.setStroke(dp(a, 1), BORDER);
        return d;
    }

    static void window(Activity a, View root) {
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        root.setBackgroundColor(BG);
        // On Android 11+ the window draws edge to edge, so the listener pads the root by the
        // combined system bar, cutout and IME insets, which keeps inputs above the keyboard. Older
        // versions rely on fitsSystemWindows together with the adjustResize mode set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            a.getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                // Returns the insets unconsumed so child views still receive them.
                return insets;
            });
        } else {
            root.setFitsSystemWindows(true);
        }
    }

    static void text(TextView view) {
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setLineSpacing(0f, 1.15f);
    }

    static void button(Activity a, Button b) {
        // Runs the shared text styling first; the settings after it give a full-width button at
        // least 52 dp tall on a CARD background.
        text(b);
        b.setAllCaps(false);
        b.setMinHeight(dp(a, 52));
        b.setBackground(shape(a, CARD));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(a, 6), 0, dp(a, 6));
        b.setLayoutParams(p);
        b.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10));
    }

    static void input(Activity a, EditText input) {
        text(input);
        input.setHintTextColor(MUTED);
        input.setMinHeight(dp(a, 56));
        input.setBackground(shape(a, SURFACE));
        input.setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(a, 8), 0, dp(a, 8));
        input.setLayoutParams(p);
    }

    /**
     * setTextSize(26) comes after text(), so it replaces the 16 sp set there and the title stays
     * larger than body text.
     */
    static TextView title(Activity a, String value) {
        TextView t = new TextView(a);
        text(t);
        t.setText(value);
        t.setTextSize(26);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, dp(a, 18), 0, dp(a, 16));
        return t;
    }
}
