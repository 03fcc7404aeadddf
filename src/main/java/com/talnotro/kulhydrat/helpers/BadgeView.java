package com.talnotro.kulhydrat.helpers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * A small count badge shown over the top right corner of a target view, or of tab N of a
 * TabWidget. It starts hidden; show() and hide() toggle it.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        setup();
        wrap(target);
    }

    public BadgeView(Context context, TabWidget target, int index) {
        super(context);
        setup();
        // A tab's indicator is a ViewGroup that takes the badge directly. Without tab views (as
        // under a host that builds none) the badge stays unattached and only keeps its state.
        View tab = target.getChildTabViewAt(index);
        if (tab instanceof ViewGroup) {
            ((ViewGroup) tab).addView(this, badgeParams());
        }
    }

    private void setup() {
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.parseColor("#D32F2F"));
        setTextSize(12);
        setPadding(8, 2, 8, 2);
        setVisibility(View.GONE);
    }

    private static FrameLayout.LayoutParams badgeParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
    }

    /** Puts the target and the badge together in a FrameLayout where the target stood. */
    private void wrap(View target) {
        if (target == null || !(target.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        container.addView(target);
        container.addView(this, badgeParams());
        parent.addView(container, index, params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
