package com.gmail.wesoftlab.drugdosage;

import java.util.HashMap;

/**
 * One list row, stored as a map whose keys match the from-keys given to SimpleAdapter.
 */
public class Drugs extends HashMap<String, String> {
    public static final String NAME = "name";
    public static final String DOSE = "dose";
    public static final String DAILY_DOSE = "sDose";

    /**
     * Positional order counts: the second argument is stored under DOSE and the third under
     * DAILY_DOSE.
     */
    public Drugs(String name, String dose, String dailyDose) {
        super();
        super.put(NAME, name);
        super.put(DOSE, dose);
        super.put(DAILY_DOSE, dailyDose);
    }
}
