/*
 * Checks, under Robolectric, how ColumnGridLayoutManager changes its span count with the
 * screen-size qualifier and how CustomCheckboxPreference binds its title and checked state into a
 * row built by hand. Each test, and each call of spanCountAtWidth, builds its own Activity, so no
 * view state passes from one check to the next.
 */
package com.fenvarix.hisn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Lays a RecyclerView of the given width out with a three-span ColumnGridLayoutManager. */
    static int spanCountAtWidth(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // The layout params fix the list's width in pixels, and at mdpi a pixel equals a dp, so
        // the manager sees exactly the width passed in.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Layout runs when the main looper is idled, so the span count is read only after that.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenAddsColumnsToKeepTheColumnWidth() {
        // A 2000 px width with three requested spans gives five spans on a large screen.
        assertEquals(5, spanCountAtWidth(2000));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsItsSpanCount() {
        // The same 2000 px on a normal screen leaves the three spans the manager was built with.
        assertEquals(3, spanCountAtWidth(2000));
    }

    @Test
    public void checkboxPreferenceTitleWrapsAndShowsTheCheckedState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The child views carry the framework title and checkbox ids, which binding looks up by
        // id.
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        CheckBox checkbox = new CheckBox(activity);
        checkbox.setId(android.R.id.checkbox);
        row.addView(title);
        row.addView(checkbox);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line to be read in full");
        preference.setChecked(true);
        preference.onBindViewHolder(new PreferenceViewHolder(row));

        assertEquals("A long title that needs more than one line to be read in full", title.getText().toString());
        // The base class's binding makes the title single-line, so this passes only if the custom
        // binding lets the title wrap again.
        assertFalse(title.isSingleLine());
        assertTrue(checkbox.isChecked());
    }
}
