/*
 * Launches DrugDosage through Robolectric's full create, start and resume cycle, then checks that
 * the list shows every entry of the drugs string array.
 */
package com.gmail.wesoftlab.drugdosage;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts DrugDosage as Android's launcher does and checks that its main screen is there. */
@RunWith(RobolectricTestRunner.class)
public class DrugDosageStartTest {
    @Test
    public void launchShowsOneRowPerDrug() {
        DrugDosage activity = Robolectric.buildActivity(DrugDosage.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The adapter must hold exactly one row per array entry, with none dropped or added.
        assertEquals(activity.getResources().getStringArray(R.array.drugs).length, list.getAdapter().getCount());
    }
}
