/*
 * Creates a local SQLite database of four tables and seeds each one from a raw resource when the
 * database is first created. onCreate handles one table at a time: it creates the table, reads the
 * first line of its resource, splits that line on ';' and runs one INSERT per piece. A change of
 * DATABASE_VERSION runs onUpgrade, which drops all four tables and runs onCreate again, so every
 * stored row is rebuilt from the resources.
 */
package com.velvavel.beercloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "beercloud.db";
	public static final String DATABASE_TABLE_SOMMELIER = "sommelier";
	public static final String DATABASE_TABLE_MAIN_INGREDIENTS = "ingredients";
	public static final String DATABASE_TABLE_DISHES = "dishes";
	public static final String DATABASE_TABLE_STYLES = "styles";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_NODE_TITLE = "node_title";
	/**
	 * The ingredients and dishes tables name their id column with this value.
	 */
	public static final String KEY_NID = "_id";	
	/**
	 * The INSERTs give no column list, so each seeded tuple must follow the column order in these
	 * CREATE statements.
	 */
	private static final String DATABASE_CREATE_SOMMELIER = "create table sommelier " +
			"(tid1 INTEGER default NULL, " +
			"tid2 INTEGER default NULL, " +
			"tid3 INTEGER default NULL, " +
			"tid4 INTEGER default NULL, " +
			"tid5 INTEGER default NULL, " +
			"tid6 INTEGER default NULL, " +
			"dish_nid INTEGER NOT NULL, " +
			"mi_nid INTEGER NOT NULL);";
	private static final String DATABASE_CREATE_MAIN_INGREDIENTS = "create table ingredients " +
			"(_id INTEGER NOT NULL, " +
			"node_title text NOT NULL, " +
			"image text NOT NULL);";
	private static final String DATABASE_CREATE_DISHES = "create table dishes " +
			"(_id INTEGER NOT NULL, " +
			"node_title text NOT NULL, " +
			"image text NOT NULL, " +
			"teaser text default NULL);";
	private static final String DATABASE_CREATE_STYLES = "create table styles " +
			"(node_title text NOT NULL, " +
			"tid INTEGER NOT NULL," +
			"image text NOT NULL, " +
			"style_nid INTEGER NOT NULL);";
	/**
	 * Raising this value makes onUpgrade drop and reseed all four tables.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Kept so onCreate can open the raw seed resources.
	 */
	private Context mCtx = null;
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mCtx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		_db.execSQL(DATABASE_CREATE_SOMMELIER);
		InputStream is = mCtx.getResources().openRawResource(R.raw.sommelier_sommelier_table);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String tableInString = null;
		try {
			// Only the first line of the resource is read, so all of a table's rows must sit on
			// that one line.
			tableInString = reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A line such as "(1,'A','a.png');(2,'B','b.png')" gives two INSERTs, the first being
		// "INSERT INTO sommelier VALUES (1,'A','a.png');". StringTokenizer skips empty pieces, so
		// a trailing ';' adds no empty INSERT.
		StringTokenizer st = new StringTokenizer(tableInString,";");
		while(st.hasMoreTokens()){
			_db.execSQL("INSERT INTO "+DATABASE_TABLE_SOMMELIER+" VALUES " + st.nextToken()+";");
		}

		// The same create, read, split and insert steps repeat for ingredients, dishes and styles.
		_db.execSQL(DATABASE_CREATE_MAIN_INGREDIENTS);
		is = mCtx.getResources().openRawResource(R.raw.sommelier_ingredients_table);
		reader = new BufferedReader(new InputStreamReader(is));
		try {
			tableInString = reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		st = new StringTokenizer(tableInString,";");
		while(st.hasMoreTokens()){
			_db.execSQL("INSERT INTO "+DATABASE_TABLE_MAIN_INGREDIENTS+" VALUES " + st.nextToken()+";");
		}

		_db.execSQL(DATABASE_CREATE_DISHES);
		is = mCtx.getResources().openRawResource(R.raw.sommelier_dishes_table);
		reader = new BufferedReader(new InputStreamReader(is));
		try {
			tableInString = reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		st = new StringTokenizer(tableInString,";");
		while(st.hasMoreTokens()){
			_db.execSQL("INSERT INTO "+DATABASE_TABLE_DISHES+" VALUES " + st.nextToken()+";");
		}

		_db.execSQL(DATABASE_CREATE_STYLES);
		is = mCtx.getResources().openRawResource(R.raw.sommelier_styles_table);
		reader = new BufferedReader(new InputStreamReader(is));
		try {
			tableInString = reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		st = new StringTokenizer(tableInString,";");
		while(st.hasMoreTokens()){
			_db.execSQL("INSERT INTO "+DATABASE_TABLE_STYLES+" VALUES " + st.nextToken()+";");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("BeerCloud", "Upgrading from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the drops run even when a table was never created.
        db.execSQL("DROP TABLE IF EXISTS sommelier");
        db.execSQL("DROP TABLE IF EXISTS ingredients");
        db.execSQL("DROP TABLE IF EXISTS dishes");
        db.execSQL("DROP TABLE IF EXISTS styles");
        onCreate(db);		
	}
}
