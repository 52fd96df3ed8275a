/*
 * Reads a three-step pairing guide from a local SQLite database: main ingredients, then the dishes
 * linked to one ingredient through the sommelier table, then the six beer style ids stored for one
 * dish. mLevel records which step the caller is on. open must run before any query and close
 * releases the helper; the returned Cursors belong to the caller.
 */
package com.velvavel.beercloud;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class Sommelier {
	public static final int SELECT_MAIN_INGREDIENT = 0;
	public static final int SELECT_DISH = 1;
	public static final int VIEWING_PAIRING = 2;
	
	public int mLevel = SELECT_MAIN_INGREDIENT;

    private SQLiteDatabase mDb;
    private final Context mCtx;
    private DatabaseHelper mDbHelper;    
 
    /**
     * Constructor
     * Keeps a reference of the passed context for opening the database.
     * @param context
     */
    public Sommelier(Context context){
        this.mCtx = context;
    }  
 
 	
	
	    
    public void open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
    }
    
    public Cursor getMainIngredient(){
    	return mDb.query("ingredients", new String[] {"_id","node_title", "image"}, null, null,null, null, null);
    }
    
    public Cursor getDishes(int main_ingredient_id){
    	// The LEFT JOIN combined with the WHERE on mi_nid keeps only dishes that have a sommelier
    	// row for that ingredient.
    	return mDb.rawQuery("SELECT dishes._id AS _id,node_title, teaser,image FROM dishes " +
    			"LEFT JOIN sommelier ON dishes._id = sommelier.dish_nid WHERE mi_nid=?", 
				 new String[] {String.valueOf(main_ingredient_id)});
    }
    
    public Cursor getPairings(int dish_id){
    	Cursor tids = mDb.rawQuery("SELECT tid1,tid2,tid3,tid4,tid5,tid6 FROM sommelier WHERE dish_nid=?", 
				 new String[] {String.valueOf(dish_id)});
    	// Only the first sommelier row for the dish is used; its six tid columns fill the six
    	// placeholders of the styles query, and the finally closes this cursor even if that query
    	// throws.
    	tids.moveToFirst();
    	
    	try {
    		return mDb.rawQuery("SELECT tid AS _id,node_title,image,style_nid FROM styles WHERE tid in (?,?,?,?,?,?)", 
					 new String[] {tids.getString(0), tids.getString(1),tids.getString(2),tids.getString(3),tids.getString(4),tids.getString(5)});
    	} finally {
    		tids.close();
    	}
    }

}
