package com.fenvarix.hisn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric, run by `mvn -B test -Dtest=Example`. Robolectric plays
 * Android's part: a large screen 1200 px wide, an Activity, and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
public class Example {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ColumnGridLayoutManager: " + manager.getSpanCount() + " spans for a list "
                + list.getWidth() + " px wide");

        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        row.addView(title);
        CheckBox checkbox = new CheckBox(activity);
        checkbox.setId(android.R.id.checkbox);
        row.addView(checkbox);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Keep downloaded audio files on this device after they have been played");
        preference.onBindViewHolder(new PreferenceViewHolder(row));
        System.out.println("CustomCheckboxPreference: title \"" + title.getText() + "\", single-line "
                + title.isSingleLine() + ", checked " + checkbox.isChecked());
    }
}
