/*
 * Lets the user pick a patient age and weight with two sliders, and shows a single dose and a
 * daily dose for each drug in a resource list in a ListView. Drug data comes from parallel
 * resource arrays loaded by arraysInit. drugsListCreate builds one Drugs map per drug and a new
 * SimpleAdapter. drugListRefresh rewrites those maps in place and notifies the adapter, so the
 * list must be built first. The dosage math works on raw slider progress: dosageAgeRange picks an
 * age band, dosageCount and refUnits apply each drug's scheme and minimum age, and dosageCount
 * then caps the result. Slider positions persist in shared preferences, and a search field in the
 * action bar filters the adapter.
 */
package com.gmail.wesoftlab.drugdosage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DrugDosage extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    TextView age;
    TextView weight;
    SeekBar seekAge, seekWeight;
    /**
     * Set by ageCount for the label only. It holds months for slider positions 0–12 and years
     * above that, while the dosage methods take the raw progress instead.
     */
    int ageTrue = 0;
    /**
     * Scratch result of dosageCount, overwritten on every call; it carries nothing from one row to
     * the next.
     */
    int dosage;
    String[] drugs;
    /**
     * Parallel resource arrays indexed by the same position i as drugs, so each must be at least
     * as long as drugs. The band arrays give a base dose, and dosageScheme chooses between per-kg
     * and fixed dosing, with its absolute value acting as a progress threshold. minAge is also in
     * progress units, and a maxDosage of -1 means the cap comes from dosageFrom16.
     */
    int[] dosage0to2, dosage2to3, dosage3to6, dosage6to12, dosage12to16, dosageFrom16, dosageScheme, freqUsage, maxDosage, minAge;
    String[] units;
    ListView drugsList;
    /**
     * Row maps bound to the adapter; drugListRefresh assumes row i belongs to drug i.
     */
    ArrayList<Drugs> list = new ArrayList<>();
    SimpleAdapter adapter;
    int[] singleDosage, drugsDosage;
    String refUnits, rUnits;
    private MenuItem mSearchAction;
    public static final String APP_PREFERENCES= "drugSettings";
    private SharedPreferences preferences;
    public static final String APP_PREFERENCES_AGE = "age";
    public static final String APP_PREFERENCES_WEIGHT = "weight";
    Parcelable indexList;
    private boolean isSearchOpened = false;
    private EditText edtSeach;
    private static final String TAG = "myLogs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_dosage);

        //check if this app is newly installed
        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        boolean hasVisited = preferences.getBoolean("hasVisited", false);

        // Shows the notice only once, because the flag is stored right after so later launches
        // skip it; commit writes it synchronously.
        if(!hasVisited){
            openDialog();
            SharedPreferences.Editor e = preferences.edit();
            e.putBoolean("hasVisited", true);
            e.commit();
        }

        age = findViewById(R.id.textView);
        weight = findViewById(R.id.textView2);

        seekAge = findViewById(R.id.seekBarAge);
        seekWeight = findViewById(R.id.seekBarWeight);
        drugsList = findViewById(R.id.listView);

        // arraysInit must run before drugsListCreate, which reads every array.
        arraysInit();
        drugsListCreate();

        // Listeners are attached only after the rows exist, since onStopTrackingTouch refreshes
        // rows in place.
        seekAge.setOnSeekBarChangeListener(this);
        seekWeight.setOnSeekBarChangeListener(this);
    }

//new app launch dialog
    private void openDialog(){
        // The dialog is not cancelable, so only its single button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogTitle))
                .setMessage(R.string.dialogMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.button1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so clearing first avoids duplicate items; it
        // also refreshes mSearchAction, whose icon handleMenuSearch swaps.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch(id) {
            case R.id.action_search:
                handleMenuSearch();
                // Recomputes rows from the current sliders after the toggle; when closing,
                // handleMenuSearch has just rebuilt the list, so all drugs.length rows exist.
                drugListRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Toggles the search field, with isSearchOpened telling which way to go; the closing branch
     * relies on edtSeach and mSearchAction already being set.
     */
    private void handleMenuSearch(){
        ActionBar action = getSupportActionBar(); //get the actionbar

        if(isSearchOpened){ //test if the search is open

            action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            action.setDisplayShowTitleEnabled(true); //show the title in the action bar

            //hides the keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtSeach.getWindowToken(), 0);

            //add the search icon in the action bar
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_search_white_24dp));

            // Clearing the text fires the watcher with empty text, which resets the filter.
            edtSeach.getText().clear();

            isSearchOpened = false;
            closeOptionsMenu();
            // Rebuilds the rows from scratch; drugsListCreate installs a new adapter, so the
            // filtered view is dropped.
            list.clear();
            drugsListCreate();
        } else { //open the search entry

            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            action.setCustomView(R.layout.search_bar);//add the custom view
            action.setDisplayShowTitleEnabled(false); //hide the title

            // setCustomView inflates a fresh search bar on each open, so the EditText and its
            // watcher are new every time.
            edtSeach = action.getCustomView().findViewById(R.id.edtSearch); //the text editor

            //filters the list as the user types
            edtSeach.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // SimpleAdapter's filter matches against the strings bound from each row map
                    // and shows only the matching rows; the filtering runs asynchronously.
                    adapter.getFilter().filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            edtSeach.requestFocus();

            //open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);

            //add the close icon
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_close_white_24dp));
            drugListRefresh();
            // The flag is set last, so it flips only once the field, keyboard and icon are in
            // place.
            isSearchOpened = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search instead of leaving the activity.
        if(isSearchOpened) {
            handleMenuSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While dragging, only the labels update; the dose rows are recomputed once, in
        // onStopTrackingTouch.
        ageCount();
        weight.setText(getString(R.string.weight) + String.valueOf(seekWeight.getProgress()));
        indexList = drugsList.onSaveInstanceState();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ageCount();
        weight.setText(getString(R.string.weight) + String.valueOf(seekWeight.getProgress()));
        drugListRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the raw progress values, which onResume restores; apply writes asynchronously.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(APP_PREFERENCES_AGE, seekAge.getProgress());
        editor.putInt(APP_PREFERENCES_WEIGHT, seekWeight.getProgress());
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
            // A missing key means nothing was saved yet, so the slider starts at 0.
            if (preferences.contains(APP_PREFERENCES_AGE)) {
                seekAge.setProgress(preferences.getInt(APP_PREFERENCES_AGE, 0));
            } else seekAge.setProgress(0);
            if (preferences.contains(APP_PREFERENCES_WEIGHT)) {
                seekWeight.setProgress(preferences.getInt(APP_PREFERENCES_WEIGHT, 0));
            } else seekWeight.setProgress(0);
        // onResume also runs after onCreate, so clearing first keeps each drug from appearing
        // twice; the rows are rebuilt from the restored slider values.
        list.clear();
        arraysInit();
        drugsListCreate();
    }

    private void ageCount() {
        // Positions 0–11 read as months, and 12 reads as one year. For example, progress 7 shows
        // "0 years 7 months" and 12 shows "1 year".
        if (seekAge.getProgress() <= 12) {
            switch (seekAge.getProgress()) {
                case 0:
                    ageTrue = 0;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 1:
                    ageTrue = 1;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 2:
                    ageTrue = 2;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 3:
                    ageTrue = 3;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 4:
                    ageTrue = 4;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 5:
                    ageTrue = 5;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 6:
                    ageTrue = 6;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 7:
                    ageTrue = 7;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 8:
                    ageTrue = 8;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 9:
                    ageTrue = 9;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 10:
                    ageTrue = 10;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 11:
                    ageTrue = 11;
                    age.setText(getString(R.string.age) + "0 " + getString(R.string.years) + String.valueOf(ageTrue) + getString(R.string.months));
                    break;
                case 12:
                    ageTrue = 12;
                    age.setText(getString(R.string.age) + "1 " + getString(R.string.year));
                    break;
            }
        } else {
            // Above 12, each step is one year starting at 2: progress 13 gives 2 years and 27
            // gives 16.
            ageTrue = seekAge.getProgress() - 11;
            age.setText(getString(R.string.age) + String.valueOf(ageTrue) + getString(R.string.years));
        }
    }

    /**
     * If refUnits returned the contact-doctor text, only that text is shown; the match is by
     * string equality with the resource. Otherwise freq times dos is shown with its units; for
     * example, freq 3, dos 10 and "mg/kg/day" give " (30 mg/kg/day)".
     */
    private String infoDosage(int freq, int dos, String rUnits) {
        return rUnits.equals(getString(R.string.contactDoctor)) ? " (" + getString(R.string.contactDoctor) + ")" : " (" + freq * dos + " " + rUnits + ")";
    }

    private void arraysInit() {
        drugs = getResources().getStringArray(R.array.drugs);
        dosage0to2 = getResources().getIntArray(R.array.dosage0to2);
        dosage2to3 = getResources().getIntArray(R.array.dosage2to3);
        dosage3to6 = getResources().getIntArray(R.array.dosage3to6);
        dosage6to12 = getResources().getIntArray(R.array.dosage6to12);
        dosage12to16 = getResources().getIntArray(R.array.dosage12to16);
        dosageFrom16 = getResources().getIntArray(R.array.dosageFrom16);
        dosageScheme = getResources().getIntArray(R.array.dosageScheme);
        freqUsage = getResources().getIntArray(R.array.freqUsage);
        maxDosage = getResources().getIntArray(R.array.maxDosage);
        minAge = getResources().getIntArray(R.array.minAge);
        units = getResources().getStringArray(R.array.units);
    }

    /**
     * Chooses per-kg or fixed dosing from dosageScheme. Above 1, progress below the scheme value
     * is per-kg and at or above it is fixed. Below -1 the reverse holds, with the threshold taken
     * from the absolute value. A scheme of ±1 is always fixed and 0 is always per-kg. If minAge[i]
     * is not strictly below progress, the result is 0. Example: scheme 17, progress 14, weight 20
     * and base dose 5 give 100, while at progress 20 the result is 5.
     */
    private int dosageCount(int i, int age, int weight) {
        if (dosageScheme[i] > 1) {
            if (minAge[i] < age) {
                if (age < Math.abs(dosageScheme[i])) {
                    dosage = dosageAgeRange(i, age) * weight;
                } else dosage = dosageAgeRange(i, age);
            } else dosage = 0;
        } else if (dosageScheme[i] < -1) {
            if (minAge[i] < age) {
                if (age < Math.abs(dosageScheme[i])) {
                    dosage = dosageAgeRange(i, age);
                } else dosage = dosageAgeRange(i, age) * weight;
            } else dosage = 0;
        } else if (dosageScheme[i] == -1 || dosageScheme[i] == 1) {
            if (minAge[i] < age) {
                dosage = dosageAgeRange(i, age);
            } else dosage = 0;
        } else if (dosageScheme[i] == 0) {
            if (minAge[i] < age) {
                dosage = dosageAgeRange(i, age) * weight;
            } else dosage = 0;
        }

        // Nonzero schemes are capped: a maxDosage of -1 caps at dosageFrom16[i], and any other
        // value caps at maxDosage[i]. Scheme 0 is never capped. Example: scheme 1, maxDosage -1,
        // dosage 600 and dosageFrom16 500 return 500; scheme 0 with 10 per kg at weight 60 returns
        // 600.
        return dosageScheme[i] != 0 ? maxDosage[i] == -1 ? dosage > dosageFrom16[i] ? dosageFrom16[i] : dosage : maxDosage[i] != -1 ? dosage > maxDosage[i] ? maxDosage[i] : dosage : dosage : dosage;
    }

    /**
     * Mirrors dosageCount branch for branch, so the unit text matches the computed dose; change
     * both together. A zero dose from the minimum-age check pairs with the contact-doctor text.
     */
    private String refUnits(int i, int age, int weight) {
        if (dosageScheme[i] > 1) {
            if (minAge[i] < age) {
                if (age < Math.abs(dosageScheme[i])) {
                    refUnits = units[i] + "/kg/day";
                } else refUnits = units[i] + "/day";
            } else refUnits = getString(R.string.contactDoctor);
        } else if (dosageScheme[i] < -1) {
            if (minAge[i] < age) {
                if (age < Math.abs(dosageScheme[i])) {
                    refUnits = units[i] + "/day";
                } else refUnits = units[i] + "/kg/day";
            } else refUnits = getString(R.string.contactDoctor);
        } else if (dosageScheme[i] == -1 || dosageScheme[i] == 1) {
            if (minAge[i] < age) {
                refUnits = units[i] + "/day";
            } else refUnits = getString(R.string.contactDoctor);
        } else if (dosageScheme[i] == 0) {
            if (minAge[i] < age) {
                refUnits = units[i] + "/kg/day";
            } else refUnits = getString(R.string.contactDoctor);
        }

        return refUnits;
    }

    /**
     * Band limits are in progress units: 0–12 (up to one year), 13, 14–16, 17–22, 23–26, and 27 or
     * more. For example, progress 20 selects dosage6to12 and progress 30 selects dosageFrom16.
     */
    private int dosageAgeRange(int i, int age) {
        return age >= 0 && age < 13 ? dosage0to2[i] : age >= 13 && age < 14 ? dosage2to3[i] : age >= 14 && age < 17 ? dosage3to6[i] :
                age >= 17 && age < 23 ? dosage6to12[i] : age >= 23 && age < 27 ? dosage12to16[i] : dosageFrom16[i];
    }

    /**
     * Appends rows without clearing, so callers clear the list first. The parenthesis uses the
     * base band dose, not the weight-multiplied one. DOSE holds the single dose and DAILY_DOSE
     * holds freqUsage times it, with dosageCount computed once for each.
     */
    private void drugsListCreate() {
        for (int i = 0; i < drugs.length; i++) {
            list.add(new Drugs(drugs[i] + infoDosage(freqUsage[i], dosageAgeRange(i, seekAge.getProgress()),
                    refUnits(i, seekAge.getProgress(), seekWeight.getProgress())),
                    getString(R.string.listHeaderDrugsSingleDose) + String.valueOf(dosageCount(i, seekAge.getProgress(), seekWeight.getProgress())) + units[i],
                    getString(R.string.listHeaderDosage) + String.valueOf(freqUsage[i] * dosageCount(i, seekAge.getProgress(), seekWeight.getProgress())) + units[i]));
        }
        // Binds the three keys, in order, onto the three view ids. A new adapter replaces any
        // earlier one, including a filtered one.
        adapter = new SimpleAdapter(
                this,
                list,
                R.layout.list_item,
                new String[]{Drugs.NAME, Drugs.DOSE, Drugs.DAILY_DOSE},
                new int[]{R.id.drugName, R.id.drugDose, R.id.drugSingleDose}
        );
        drugsList.setAdapter(adapter);
    }

    private void drugListRefresh() {
        // Updates the row maps in place, so list must already hold drugs.length rows in drug order.
        // An open search's filtered copy holds the same maps, so it shows the new doses too.
        for (int i = 0; i < drugs.length; i++) {
            list.get(i).putAll(new Drugs(drugs[i] + infoDosage(freqUsage[i], dosageAgeRange(i, seekAge.getProgress()),
                    refUnits(i, seekAge.getProgress(), seekWeight.getProgress())),
                    getString(R.string.listHeaderDrugsSingleDose) + String.valueOf(dosageCount(i, seekAge.getProgress(), seekWeight.getProgress())) + units[i],
                    getString(R.string.listHeaderDosage) + String.valueOf(freqUsage[i] * dosageCount(i, seekAge.getProgress(), seekWeight.getProgress())) + units[i]));
        }
        // No rows are added or removed here, only changed in place, so notifying the existing
        // adapter is enough to redraw.
        adapter.notifyDataSetChanged();
    }
}
