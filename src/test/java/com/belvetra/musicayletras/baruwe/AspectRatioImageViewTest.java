package com.belvetra.musicayletras.baruwe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200x100 drawable in a view with both sides matched, inside box (id recycler) > inner > view. */
    private static View measure(String ratioHeight, int boxHeight) {
        Application app = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arMatch, "width|height")
                .addAttribute(R.attr.arRatioParent, "@id/recycler")
                .addAttribute(R.attr.arRatioHeight, ratioHeight)
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout box = new FrameLayout(app);
        box.setId(R.id.recycler);
        box.setLayoutParams(new ViewGroup.LayoutParams(300, boxHeight));
        FrameLayout inner = new FrameLayout(app);
        box.addView(inner);
        inner.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keepsRatioWithinBoxAndAncestorCap() {
        // With ratio 1 the drawable fills the 300-wide box.
        View free = measure("1", 200);
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        // Half of the 200 px high ancestor caps the height at 100.
        View capped = measure("0.5", 200);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // With no ancestor of that id in a window, the search ends at the window's root.
        View orphan = measure("0.5", 200);
        View box = (View) orphan.getParent().getParent();
        box.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(box);
        orphan.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(150, orphan.getMeasuredHeight());
    }
}
