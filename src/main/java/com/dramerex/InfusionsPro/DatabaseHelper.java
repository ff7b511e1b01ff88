/*
 * Stores a collection of drug records in an SQLite database. The drugs table holds one row of
 * dosing fields per drug, and row _id 1 of the general table holds the collection's name and
 * version. SQLiteOpenHelper runs onCreate for a new file and onUpgrade when the stored version is
 * below DB_VERSION. onUpgrade adds the custom columns each step needs and then writes the new
 * version into row 1. Drug data comes in as string maps keyed by column name and goes out as a
 * sorted Cursor or a Drug object. When row 1 or its field is missing, the name and version readers
 * fall back to DB_NAME and DB_VERSION.
 */
package com.dramerex.InfusionsPro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "My Collection";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
	 * onUpgrade run. Its steps test thresholds 100 and 200, so a new step needs a threshold no
	 * higher than this value.
	 */
	private static final int DB_VERSION = 200;
	/**
	 * Built lazily by the first getInstance call and returned by every later one.
	 */
	private static DatabaseHelper mInstance = null;

	/**
	 * The constructor is public, so an instance built here is separate from mInstance.
	 */
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

	}

	/*
	 * Returns the shared helper, created on the application context.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		if (mInstance == null) {
			// Using the application context means the shared helper holds no reference to the
			// caller's Activity.
			mInstance = new DatabaseHelper(ctx.getApplicationContext());

		}

		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every dose and amount column is TEXT, so numbers are stored and read back as strings.
		// SQLite fills PINNED with 0 and TIMESTAMP with the insert time when they are not given.
		db.execSQL(
				"CREATE TABLE drugs (_id INTEGER PRIMARY KEY AUTOINCREMENT, GENERIC_NAME TEXT, TRADE_NAME TEXT, DOSE_FORM TEXT, AMOUNT TEXT, AMOUNT_UNIT TEXT,"
						+ " SOLVENT TEXT,SOLVENT_UNIT TEXT,MIN_DOSE TEXT, INC_DOSE TEXT, MAX_DOSE TEXT, DOSE_UNIT TEXT, PER_TIME TEXT, FREQ TEXT,"
						+ "NOTES NVARCHAR, NOTES_IMPORTANCE NVARCHAR, MAX_TOTAL TEXT, CUSTOM_DOSE TEXT, CUSTOM_FIELD_1 TEXT, CUSTOM_FIELD_2 TEXT, "
						+ "CUSTOM_FIELD_3 TEXT, CUSTOM_FIELD_4 TEXT,"
						+ " PINNED INTEGER DEFAULT 0, TIMESTAMP TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP  );");
		// The default for DB_VERSION is spliced in as the literal 200, so a row inserted without
		// DB_VERSION takes that value. The table starts empty; row 1 is written later by
		// setCollectionName or onUpgrade.
		db.execSQL("CREATE TABLE general (_id INTEGER PRIMARY KEY AUTOINCREMENT,DB_NAME NVARCHAR ,DB_VERSION NVARCHAR DEFAULT "
				+ this.getAppDbVersion() + " ,OWNER NVARCHAR, TIMESTAMP TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP );");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step checks both oldVersion and whether the column is present, because ADD COLUMN
		// on an existing column throws. For example, oldVersion 50 with none of the columns runs
		// all three blocks, while oldVersion 150 runs only the CUSTOM_FIELD_4 block.
		if (oldVersion < 100 && !existsColumnInTable(db, "drugs", "CUSTOM_DOSE")) {
			db.execSQL("ALTER TABLE drugs ADD COLUMN CUSTOM_DOSE TEXT ");
			db.execSQL("ALTER TABLE drugs ADD COLUMN CUSTOM_FIELD_1 TEXT ");
			db.execSQL("ALTER TABLE drugs ADD COLUMN CUSTOM_FIELD_2 TEXT ");
		}

		if (oldVersion < 100 && !existsColumnInTable(db, "drugs", "CUSTOM_FIELD_3")) {
			db.execSQL("ALTER TABLE drugs ADD COLUMN CUSTOM_FIELD_3 TEXT ");
		}

		if (oldVersion < 200 && !existsColumnInTable(db, "drugs", "CUSTOM_FIELD_4")) {
			db.execSQL("ALTER TABLE drugs ADD COLUMN CUSTOM_FIELD_4 TEXT ");
		}

		// record the new version:
		ContentValues values = new ContentValues();
		values.put("DB_VERSION", newVersion);
		// Row _id 1 holds the collection's name and version, as getImportedDbVersion reads it.
		// Update first and insert only when that row is missing. An inserted row takes the next
		// AUTOINCREMENT id and carries only DB_VERSION.
		if (db.update("general", values, "_id= 1", null) == 0) {
			db.insert("general", null, values);

		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * A LIMIT 0 query returns no rows, but its cursor still lists the table's columns, so
	 * getColumnIndex gives -1 exactly when the column is absent. Any exception, such as a missing
	 * table, is logged and reported as false.
	 */
	private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
		Cursor mCursor = null;
		try {
			// The table name is concatenated into the SQL because identifiers cannot be bound as
			// parameters.
			mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
			int mColIndex = mCursor.getColumnIndex(columnToCheck);
			return (mColIndex != -1);
		} catch (Exception e) {
			Log.d("- existsColumnInTable",
					"When checking whether a column exists in the table, an error occurred: " + e.getMessage());
			return false;
		} finally {
			if (mCursor != null)
				mCursor.close();
		}
	}

	/*
	 * Deletes the collection database file.
	 */

	public void deleteCollection(Context context) {
		// deleteDatabase removes the file named DB_NAME from the app's database directory.
		context.deleteDatabase(DatabaseHelper.DB_NAME);

	}

	// get the imported file db_version:
	public int getImportedDbVersion() {
		// Opening the database here may run onCreate or onUpgrade first, so an upgrade can write
		// row 1 before the query reads it.
		SQLiteDatabase db = this.getReadableDatabase();
		// get the db version from the general table:

		Cursor mCursor = db.query("general", null, "_id = ?", new String[] { "1" }, null, null, null);
		// The boolean result is ignored; the getCount check below handles a missing row.
		mCursor.moveToFirst();

		// The stored text is trimmed before parsing, so " 100 " gives 100. Text that is not a
		// number makes parseInt throw NumberFormatException.
		if (mCursor.getCount() > 0 && mCursor.getString(mCursor.getColumnIndex("DB_VERSION")) != null) {
			String db_version = mCursor.getString(mCursor.getColumnIndex("DB_VERSION")).trim();
			mCursor.close();
			return Integer.parseInt(db_version);
		} else {
			mCursor.close();
			// return the default latest version - backward compatible
			return this.getAppDbVersion();
		}

	}

	public String getCollectionName() {
		SQLiteDatabase db = this.getReadableDatabase();
		// get the db name from the specific table:

		Cursor mCursor = db.query("general", null, "_id = ?", new String[] { "1" }, null, null, null);
		mCursor.moveToFirst();
		// moveToFirst leaves an empty cursor before the first row, so this is true when row _id 1
		// does not exist. A row 1 that an upgrade inserted holds only the version.
		if (mCursor.isBeforeFirst() || mCursor.isNull(mCursor.getColumnIndex("DB_NAME"))) {
			mCursor.close();
			return DB_NAME;// return the default name
		}
		// Surrounding spaces are removed, so " Ward A " is returned as "Ward A".
		String name = mCursor.getString(mCursor.getColumnIndex("DB_NAME")).trim();
		mCursor.close();
		return name;
	}

	// sets the collection name, inserting the row if it is missing:

	public void setCollectionName(String db_name) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("DB_NAME", db_name);
		// The update affects row 1 only. An inserted row carries only DB_NAME, and its DB_VERSION
		// takes the column default.
		if (db.update("general", values, "_id= 1", null) == 0) {
			db.insert("general", null, values);

		}

	}

	// inserts fields with value passed into the drugs table:
	public void insert_drug(HashMap<String, String> queryValues) {
		// A key missing from the map puts null, which stores SQL NULL in that column. The custom
		// keys are added only when present, so a map without them never refers to those columns.
		// PINNED always starts at 0.
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("GENERIC_NAME", queryValues.get("GENERIC_NAME"));
		values.put("TRADE_NAME", queryValues.get("TRADE_NAME"));
		values.put("DOSE_UNIT", queryValues.get("DOSE_UNIT"));
		values.put("PER_TIME", queryValues.get("PER_TIME"));
		values.put("FREQ", queryValues.get("FREQ"));
		values.put("DOSE_FORM", queryValues.get("DOSE_FORM"));
		values.put("AMOUNT_UNIT", queryValues.get("AMOUNT_UNIT"));
		values.put("AMOUNT", queryValues.get("AMOUNT"));

		values.put("SOLVENT", queryValues.get("SOLVENT"));
		values.put("SOLVENT_UNIT", queryValues.get("SOLVENT_UNIT"));
		values.put("MIN_DOSE", queryValues.get("MIN_DOSE"));

		values.put("MAX_DOSE", queryValues.get("MAX_DOSE"));
		values.put("MAX_TOTAL", queryValues.get("MAX_TOTAL"));
		values.put("INC_DOSE", queryValues.get("INC_DOSE"));
		values.put("PINNED", 0);
		values.put("NOTES", queryValues.get("NOTES"));
		values.put("NOTES_IMPORTANCE", queryValues.get("NOTES_IMPORTANCE"));

		// check that these keys exist before inserting them:
		if (queryValues.get("CUSTOM_FIELD_1") != null) {
			values.put("CUSTOM_FIELD_1", queryValues.get("CUSTOM_FIELD_1"));
		}

		if (queryValues.get("CUSTOM_FIELD_2") != null) {
			values.put("CUSTOM_FIELD_2", queryValues.get("CUSTOM_FIELD_2"));
		}

		if (queryValues.get("CUSTOM_FIELD_3") != null) {
			values.put("CUSTOM_FIELD_3", queryValues.get("CUSTOM_FIELD_3"));
		}
		if (queryValues.get("CUSTOM_FIELD_4") != null) {
			values.put("CUSTOM_FIELD_4", queryValues.get("CUSTOM_FIELD_4"));
		}

		if (queryValues.get("CUSTOM_DOSE") != null) {
			values.put("CUSTOM_DOSE", queryValues.get("CUSTOM_DOSE"));
		}

		// Closing here means the next call through this helper reopens the connection.
		database.insert("drugs", null, values);
		// Close the database
		database.close();
	}

	public Cursor list_all_drugs() {
		SQLiteDatabase db = this.getReadableDatabase();

		// A row is excluded if its DOSE_UNIT contains "m²", and also if DOSE_UNIT is NULL, because
		// NOT LIKE on NULL is not true. The caller owns the returned cursor and must close it.
		Cursor mCursor = db.query("drugs", // table name
				null, // columns to return
				"DOSE_UNIT NOT LIKE ?", // columns for the WHERE clause
				new String[] { "%m²%" }, // values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				"lower(GENERIC_NAME) ASC"); // sort order

		return (mCursor);

	}

	/*
	 * Updates the editable fields of a drug in the drugs table
	 */

	public void update_drug(HashMap<String, String> queryValues, String id) {
		// Only the listed fields are rewritten; PINNED, MAX_TOTAL and the custom columns keep
		// their values. An id that matches no row changes nothing and raises no error.
		SQLiteDatabase database = this.getReadableDatabase();

		ContentValues values;

		values = new ContentValues();

		values.put("GENERIC_NAME", queryValues.get("GENERIC_NAME"));
		values.put("TRADE_NAME", queryValues.get("TRADE_NAME"));
		values.put("DOSE_UNIT", queryValues.get("DOSE_UNIT"));
		values.put("PER_TIME", queryValues.get("PER_TIME"));
		values.put("DOSE_FORM", queryValues.get("DOSE_FORM"));
		values.put("AMOUNT_UNIT", queryValues.get("AMOUNT_UNIT"));
		values.put("AMOUNT", queryValues.get("AMOUNT"));
		values.put("SOLVENT", queryValues.get("SOLVENT"));
		values.put("SOLVENT_UNIT", queryValues.get("SOLVENT_UNIT"));
		values.put("FREQ", queryValues.get("FREQ"));
		values.put("MIN_DOSE", queryValues.get("MIN_DOSE"));
		values.put("MAX_DOSE", queryValues.get("MAX_DOSE"));
		values.put("INC_DOSE", queryValues.get("INC_DOSE"));
		values.put("NOTES", queryValues.get("NOTES"));
		values.put("NOTES_IMPORTANCE", queryValues.get("NOTES_IMPORTANCE"));

		database.update("drugs", values, "_id = ?", new String[] { id });

	}

	// deleting (REMOVING) drug from via ID and table name:
	public void delete_drug(String id) {
		SQLiteDatabase database = this.getReadableDatabase();
		// Removes at most the one row whose _id equals id; no match leaves the table unchanged.
		database.delete("drugs", "_id = ?", new String[] { id });
		database.close();

	}

	// view drug data from the DRUGS TABLE Via ID that was passed:
	public Drug view_drug(String id) {
		// If id matches no row, moveToFirst returns false and the getString calls below throw
		// CursorIndexOutOfBoundsException.
		SQLiteDatabase database = this.getReadableDatabase();

		// populate the drug data with the flexible Drug Class
		Drug drugData = new Drug();

		Cursor cursor = database.query("drugs", null, "_id = ?", new String[] { id }, null, null, null);

		cursor.moveToFirst();
		// Each pass sets the same fields from the same row, so the result is the same as a single
		// pass.
		for (int i = 0; i < cursor.getColumnCount(); i++) {

			drugData.setDrug_id(id);
			drugData.setGenericName(cursor.getString(cursor.getColumnIndex("GENERIC_NAME")));
			drugData.setTradeName(cursor.getString(cursor.getColumnIndex("TRADE_NAME")));
			drugData.setDoseForm(cursor.getString(cursor.getColumnIndex("DOSE_FORM")));
			drugData.setStrengthUnit(cursor.getString(cursor.getColumnIndex("AMOUNT_UNIT")));
			drugData.setStrength(cursor.getString(cursor.getColumnIndex("AMOUNT")));
			drugData.setSolvent(cursor.getString(cursor.getColumnIndex("SOLVENT")));
			drugData.setSolventUnit(cursor.getString(cursor.getColumnIndex("SOLVENT_UNIT")));
			drugData.setDoseUnit(cursor.getString(cursor.getColumnIndex("DOSE_UNIT")));
			drugData.setIncDose(cursor.getString(cursor.getColumnIndex("INC_DOSE")));
			drugData.setMinDose(cursor.getString(cursor.getColumnIndex("MIN_DOSE")));
			drugData.setMaxDose(cursor.getString(cursor.getColumnIndex("MAX_DOSE")));
			drugData.setPerTime(cursor.getString(cursor.getColumnIndex("PER_TIME")));
			drugData.setFreq(cursor.getString(cursor.getColumnIndex("FREQ")));
			// PINNED is read as a string, so it arrives as "0" or "1" rather than as a number.
			drugData.setPinned(cursor.getString(cursor.getColumnIndex("PINNED")));
			drugData.setNotes(cursor.getString(cursor.getColumnIndex("NOTES")));
			drugData.setNotesImportance(cursor.getString(cursor.getColumnIndex("NOTES_IMPORTANCE")));

			drugData.setCustom_dose(cursor.getString(cursor.getColumnIndex("CUSTOM_DOSE")));
			drugData.setCustom_field_1(cursor.getString(cursor.getColumnIndex("CUSTOM_FIELD_1")));
			drugData.setCustom_field_2(cursor.getString(cursor.getColumnIndex("CUSTOM_FIELD_2")));
			drugData.setCustom_field_3(cursor.getString(cursor.getColumnIndex("CUSTOM_FIELD_3")));
			drugData.setCustom_field_4(cursor.getString(cursor.getColumnIndex("CUSTOM_FIELD_4")));

		}
		cursor.close();

		return drugData;

	}

	/**
	 * Custom fields stored in the database
	 */

	void setCustom_dose(String id, double value) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The double is bound as a REAL, and the column's TEXT affinity stores it as text, so 2.5
		// is stored as "2.5".
		db.execSQL("UPDATE drugs SET CUSTOM_DOSE = ? WHERE _id = ?;", new Object[] { value, id });
		db.close();
	}

	void setCustom_field_1(String id, double value) {
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("UPDATE drugs SET CUSTOM_FIELD_1 = ? WHERE _id = ?;", new Object[] { value, id });
		db.close();
	}

	void setCustom_field_2(String id, double value) {
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("UPDATE drugs SET CUSTOM_FIELD_2 = ? WHERE _id = ?;", new Object[] { value, id });
		db.close();
	}

	void setCustom_field_3(String id, String value) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The value is converted to a String before binding, so it is stored as text unchanged.
		db.execSQL("UPDATE drugs SET CUSTOM_FIELD_3 = ? WHERE _id = ?;", new Object[] { String.valueOf(value), id });
		db.close();
	}

	void setCustom_field_4(String id, double value) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Java formats the double before binding, so 3.0 is stored as "3.0".
		db.execSQL("UPDATE drugs SET CUSTOM_FIELD_4 = ? WHERE _id = ?;", new Object[] { String.valueOf(value), id });
		db.close();
	}

	/**
	 * Sets CUSTOM_DOSE and CUSTOM_FIELD_1 to 3 to the empty string in every row. view_drug then
	 * returns "" for them, not null.
	 */
	void clear_custom_fields() {
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("UPDATE drugs SET CUSTOM_DOSE = '' ;");
		db.execSQL("UPDATE drugs SET CUSTOM_FIELD_1 = '' ;");
		db.execSQL("UPDATE drugs SET CUSTOM_FIELD_2 = '' ;");
		db.execSQL("UPDATE drugs SET CUSTOM_FIELD_3 = '' ;");
		db.close();
	}

	/**
	 * Serves as the default DB_VERSION in the general table and as the fallback in
	 * getImportedDbVersion.
	 */
	public int getAppDbVersion() {
		return DB_VERSION;
	}

}
