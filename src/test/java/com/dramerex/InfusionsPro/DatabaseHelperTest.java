/*
 * Robolectric tests of DatabaseHelper on an empty collection named ICU. They cover adding,
 * updating and deleting drugs from string maps, the filter and sort order of the drug list, the
 * saved per-drug inputs held in the custom fields, and upgrading a collection file with an older
 * schema on import. The listed helper walks the list cursor and collects each GENERIC_NAME in
 * order. olderFile writes a version 90 file with raw SQL so the upgrade path runs on real data.
 */
package com.dramerex.InfusionsPro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;

/** DatabaseHelper on a collection: drugs in and out, the list's filter and order, saved inputs, upgrades. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        returningUser();
        collection("ICU");
        // Fetched after collection, so the helper refers to the newly created ICU collection.
        db = DatabaseHelper.getInstance(app());
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // moveToFirst starts the walk. On an empty cursor isAfterLast is true at once, so the loop
        // body never runs and an empty list is returned.
        Cursor c = db.list_all_drugs();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) names.add(c.getString(c.getColumnIndex("GENERIC_NAME")));
        c.close();
        return names;
    }

    @Test
    public void theListLeavesOutBodySurfaceAndUnitlessDrugsAndSortsByName() {
        db.insert_drug(dopamine());
        // Lower-case adenosine is expected before Dopamine, so the sort ignores case; in plain
        // character order the upper-case D would come first.
        db.insert_drug(drug("adenosine", "vial", "6", "mg", "2", "0.1", "0.3", "mg/kg", "bolus", "24"));
        // A dose in mg/m² is per body surface, and the list leaves such drugs out.
        db.insert_drug(drug("Carboplatin", "vial", "450", "mg", "45", "300", "400", "mg/m²", "dose", "24"));
        HashMap<String, String> unitless = amikacin();
        // With DOSE_UNIT left unset, this drug is also kept out of the list.
        unitless.remove("DOSE_UNIT");
        db.insert_drug(unitless);
        assertEquals(java.util.Arrays.asList("adenosine", "Dopamine"), listed());
    }

    @Test
    public void aDrugIsInsertedUpdatedAndKeepsItsSavedInputs() {
        HashMap<String, String> values = dopamine();
        values.put("CUSTOM_FIELD_1", "2");
        values.put("MAX_TOTAL", "100");
        db.insert_drug(values);
        String id = idOf("Dopamine");
        Drug drug = db.view_drug(id);
        assertEquals(2, drug.getCustom_field_1(), 0);
        // Field 3 was not supplied yet comes back as hours, and PINNED comes back as "0" the same
        // way.
        assertEquals("hours", drug.getCustom_field_3());
        assertEquals("0", drug.getPinned());

        db.setCustom_dose(id, 4.5);
        db.setCustom_field_2(id, 50);
        db.setCustom_field_3(id, "minutes");
        db.setCustom_field_4(id, 100);
        HashMap<String, String> changed = dopamine();
        changed.put("GENERIC_NAME", "Dopamine HCl");
        changed.put("MIN_DOSE", "3");
        // The new map carries no custom fields, and the checks after it show the saved inputs
        // survive the update.
        db.update_drug(changed, id);
        drug = db.view_drug(id);
        assertEquals("Dopamine HCl", drug.getGenericName());
        assertEquals(3, drug.getMinDose(), 0);
        assertEquals(4.5, drug.getCustom_dose(), 0);
        assertEquals(50, drug.getCustom_field_2(), 0);
        assertEquals("minutes", drug.getCustom_field_3());
        assertEquals(100, drug.getCustom_field_4(), 0);

        // Clearing returns fields 2 and 3 to their starting values, 0 and hours, but leaves field
        // 4 at 100.
        db.clear_custom_fields();
        drug = db.view_drug(id);
        assertEquals(0, drug.getCustom_field_2(), 0);
        assertEquals("hours", drug.getCustom_field_3());
        assertEquals(100, drug.getCustom_field_4(), 0);
        db.delete_drug(id);
        assertTrue(listed().isEmpty());
    }

    /** A collection file of version 90: no custom fields 3 and 4, and a general row 1 when named. */
    private static void olderFile(File old, String name) {
        // openOrCreateDatabase creates the file if it is missing, and the tables follow the older
        // layout exactly.
        SQLiteDatabase file = SQLiteDatabase.openOrCreateDatabase(old, null);
        file.execSQL("CREATE TABLE drugs (_id INTEGER PRIMARY KEY AUTOINCREMENT, GENERIC_NAME TEXT, TRADE_NAME TEXT, DOSE_FORM TEXT, AMOUNT TEXT, AMOUNT_UNIT TEXT, SOLVENT TEXT,SOLVENT_UNIT TEXT,MIN_DOSE TEXT, INC_DOSE TEXT, MAX_DOSE TEXT, DOSE_UNIT TEXT, PER_TIME TEXT, FREQ TEXT,NOTES NVARCHAR, NOTES_IMPORTANCE NVARCHAR, MAX_TOTAL TEXT, PINNED INTEGER DEFAULT 0, TIMESTAMP TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        file.execSQL("CREATE TABLE general (_id INTEGER PRIMARY KEY AUTOINCREMENT,DB_NAME NVARCHAR ,DB_VERSION NVARCHAR DEFAULT 90 ,OWNER NVARCHAR, TIMESTAMP TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        if (name != null) file.execSQL("INSERT INTO general (DB_NAME) VALUES (?)", new Object[]{name});
        file.execSQL("INSERT INTO drugs (GENERIC_NAME, AMOUNT, AMOUNT_UNIT, SOLVENT, MIN_DOSE, INC_DOSE, MAX_DOSE, DOSE_UNIT, PER_TIME, FREQ) VALUES ('Heparin', '5000', 'iu', '5', '10', '1', '20', 'iu/kg', 'hour', '24')");
        // Marks the file as version 90 through SQLite's user_version. After import the test
        // expects 200.
        file.setVersion(90);
        file.close();
    }

    @Test
    public void anOlderCollectionFileIsUpgradedWhenImported() {
        File old = new File(app().getCacheDir(), "Old_Drugs");
        olderFile(old, "Old Drugs");
        new Collections().importCollection(app(), old);
        // The collection name is taken from DB_NAME in the general row.
        assertEquals("Old Drugs", db.getCollectionName());
        assertEquals(200, db.getImportedDbVersion());
        String id = idOf("Heparin");
        // Setting field 4 only works if the import added that column to the older table.
        db.setCustom_field_4(id, 2);
        assertEquals(2, db.view_drug(id).getCustom_field_4(), 0);
        assertEquals(200, db.getReadableDatabase().getVersion());

        // The helper is closed before its file is deleted and rewritten, so the next call opens
        // the version 90 file without a general row. The name then falls back to DB_NAME.
        db.close();
        app().deleteDatabase(DatabaseHelper.DB_NAME);
        olderFile(app().getDatabasePath(DatabaseHelper.DB_NAME), null);
        assertEquals(DatabaseHelper.DB_NAME, db.getCollectionName());
    }
}
