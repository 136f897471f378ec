/*
 * Each test starts a fresh DrugDosage and drives it through its real widgets: move sets a bar and
 * then sends the release callback, and assertRow reads a list row as a map keyed by the Drugs
 * constants. Together the tests pin down the age and weight labels, the dose rules for each drug,
 * the one-time welcome dialog, search filtering with the back key, and how bar positions are saved
 * in SharedPreferences across launches. Expected strings are compared exactly, so spacing and the
 * "mg" suffixes matter.
 */
package com.gmail.wesoftlab.drugdosage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Drives the launched DrugDosage as a user does, with the shipped resource arrays. */
@RunWith(RobolectricTestRunner.class)
public class DrugDosageTest {
    /**
     * These are row positions in the shipped drugs array, which assertRow reads by index.
     */
    private static final int PARACETAMOL = 0, IBUPROFEN = 1, AMOXICILLIN = 2, LORATADINE = 3;
    private ActivityController<DrugDosage> controller;
    private DrugDosage activity;

    @Before
    public void launch() {
        // The controller is kept so that a test can drive later lifecycle steps such as pause,
        // stop and destroy.
        controller = Robolectric.buildActivity(DrugDosage.class).setup();
        activity = controller.get();
    }

    /** Moves a bar the way a finished drag does: the progress, then the release. */
    private void move(int barId, int progress) {
        SeekBar bar = activity.findViewById(barId);
        bar.setProgress(progress);
        // setProgress alone delivers no touch release, and the tests expect labels and rows to
        // reflect the bar only after this call.
        activity.onStopTrackingTouch(bar);
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListAdapter rows() {
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter();
    }

    @SuppressWarnings("unchecked")
    private void assertRow(int i, String name, String single, String daily) {
        // The adapter items are untyped, so the cast is unchecked; that is why the method carries
        // the suppression.
        Map<String, String> row = (Map<String, String>) rows().getItem(i);
        assertEquals(name, row.get(Drugs.NAME));
        assertEquals("Single dose: " + single + "mg", row.get(Drugs.DOSE));
        assertEquals("Daily dose: " + daily + "mg", row.get(Drugs.DAILY_DOSE));
    }

    @Test
    public void ageBarSetsLabelAndAgeBand() {
        move(R.id.seekBarWeight, 20);
        move(R.id.seekBarAge, 5);
        // Progress at or below 12 is shown as months and above it as years: 12 gives 1 year and 20
        // gives 9 years. The double and trailing spaces are part of the expected text.
        assertEquals("Age: 0  years 5 months", label(R.id.textView));
        move(R.id.seekBarAge, 12);
        assertEquals("Age: 1 year", label(R.id.textView));
        move(R.id.seekBarAge, 13);
        // Loratadine gives 5 mg at progress 13 and 10 mg at 23, so its age band changes between
        // those two positions.
        assertRow(LORATADINE, "Loratadine (5 mg/day)", "5", "5");
        move(R.id.seekBarAge, 20);
        assertEquals("Age: 9 years ", label(R.id.textView));
        move(R.id.seekBarAge, 23);
        assertRow(LORATADINE, "Loratadine (10 mg/day)", "10", "10");
    }

    @Test
    public void weightBarSetsLabelAndPerKgDose() {
        move(R.id.seekBarAge, 20);
        move(R.id.seekBarWeight, 20);
        assertEquals("Weight, kg: 20", label(R.id.textView2));
        // 30 mg/kg/day at 20 kg gives 600 mg a day, split into three single doses of 200 mg.
        assertRow(IBUPROFEN, "Ibuprofen (30 mg/kg/day)", "200", "600");
        move(R.id.seekBarWeight, 31);
        assertRow(IBUPROFEN, "Ibuprofen (30 mg/kg/day)", "310", "930");
    }

    @Test
    public void doseRulesFollowSchemeMinAgeAndCaps() {
        // minAge: at or below it the row asks for a doctor and the dose is 0.
        move(R.id.seekBarWeight, 80);
        // Two months is at or below the minimum age for both drugs, so each asks for a doctor and
        // shows zero doses.
        move(R.id.seekBarAge, 2);
        assertRow(IBUPROFEN, "Ibuprofen (contact a doctor)", "0", "0");
        assertRow(LORATADINE, "Loratadine (contact a doctor)", "0", "0");
        // Scheme below -1: flat below its age, per kg from it, capped at maxDosage.
        assertRow(AMOXICILLIN, "Amoxicillin (375 mg/day)", "125", "375");
        move(R.id.seekBarAge, 20);
        // At 9 years, 45 mg/kg at 80 kg gives 3600 mg, which is capped at 1500 mg, or 500 mg per
        // dose.
        assertRow(AMOXICILLIN, "Amoxicillin (45 mg/kg/day)", "500", "1500");
        // Scheme above 1: per kg below its age, capped at dosageFrom16 when maxDosage is -1.
        assertRow(PARACETAMOL, "Paracetamol (60 mg/kg/day)", "1000", "4000");
        move(R.id.seekBarWeight, 10);
        // At 10 kg the dose is 600 mg a day, below the cap, so each single dose is 150 mg.
        assertRow(PARACETAMOL, "Paracetamol (60 mg/kg/day)", "150", "600");
        // From 16 years: scheme above 1 turns flat; scheme 0 stays per kg and is never capped.
        move(R.id.seekBarWeight, 100);
        move(R.id.seekBarAge, 27);
        assertRow(PARACETAMOL, "Paracetamol (4000 mg/day)", "1000", "4000");
        // At 100 kg, Ibuprofen gives 3000 mg a day with no cap applied, split into three doses of
        // 1000 mg.
        assertRow(IBUPROFEN, "Ibuprofen (30 mg/kg/day)", "1000", "3000");
    }

    @Test
    public void welcomeDialogOnlyOnFirstLaunch() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.dialogMessage), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal queued by the click complete before isShowing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        Robolectric.buildActivity(DrugDosage.class).setup();
        // The list of shown dialogs still holds only the first welcome dialog, so the second
        // launch, which shares the same preferences, shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void searchFiltersByNameAndBackClosesIt() throws InterruptedException {
        ActionBar bar = activity.getSupportActionBar();
        ActionMenuItemView search = activity.findViewById(R.id.action_search);
        // Opening search hides the title, puts an EditText in the action bar and swaps the icon to
        // close.
        search.performClick();
        EditText field = (EditText) bar.getCustomView();
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(R.drawable.ic_close_white_24dp, shadowOf(search.getItemData().getIcon()).getCreatedFromResId());

        // "amox" matches only Amoxicillin; the filter runs asynchronously, so the test must wait
        // for the rows.
        field.setText("amox");
        awaitOneRow();
        assertTrue(((Map<?, ?>) rows().getItem(0)).get(Drugs.NAME).toString().startsWith("Amoxicillin"));
        // Moving the bars with the search still open updates the filtered row.
        move(R.id.seekBarAge, 20);
        move(R.id.seekBarWeight, 20);
        awaitOneRow();
        // The filtered row is recomputed: 45 mg/kg at 20 kg gives 900 mg, under the 1500 mg cap,
        // so each dose is 300 mg.
        assertRow(0, "Amoxicillin (45 mg/kg/day)", "300", "900");

        // A second click closes search, restores the title and icon, and brings back all four
        // rows.
        search.performClick();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getItemData().getIcon()).getCreatedFromResId());
        assertEquals(4, rows().getCount());

        search.performClick();
        // With search open, the first back press only closes the search; the second one finishes
        // the activity.
        activity.onBackPressed();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The filter publishes its rows on a later pass of the main looper. */
    private void awaitOneRow() throws InterruptedException {
        // The loop polls up to 200 times at 10 ms each, roughly two seconds, before the final
        // assertion reports a failure.
        for (int n = 0; n < 200 && rows().getCount() != 1; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, rows().getCount());
    }

    @Test
    public void barsAreRememberedAcrossLaunches() {
        move(R.id.seekBarAge, 20);
        move(R.id.seekBarWeight, 20);
        // Tearing the activity down must leave both bar values in the preferences; the -1 default
        // would reveal a missing key.
        controller.pause().stop().destroy();
        SharedPreferences prefs = activity.getSharedPreferences(DrugDosage.APP_PREFERENCES, Context.MODE_PRIVATE);
        assertEquals(20, prefs.getInt("age", -1));
        assertEquals(20, prefs.getInt("weight", -1));

        // A new launch must restore the bar positions and rebuild the labels and rows from them.
        activity = Robolectric.buildActivity(DrugDosage.class).setup().get();
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.seekBarAge)).getProgress());
        assertEquals("Age: 9 years ", label(R.id.textView));
        assertEquals("Weight, kg: 20", label(R.id.textView2));
        assertRow(IBUPROFEN, "Ibuprofen (30 mg/kg/day)", "200", "600");
    }
}
