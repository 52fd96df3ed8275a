package com.velvavel.beercloud;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

/**
 * View binder class that binds drawable resources, named in a cursor column, to UI ImageView widgets.
 * <p>To use this class, set it on the cursor adapter and pass the index of the column
 * containing the icon resource names into the constructor.
 * 
 * To find the index to use, you can query the database. For example, 
 * to find the column index for the icon column of a table,
 * use
 * <pre>
 *     Cursor c = SQLiteDatabase.query(TABLE_NAME, null, null, null, null, null, null);
 *     int index = c.getColumnIndex("icon");
 * </pre>
 * @see SimpleCursorAdapter#setViewBinder(android.widget.SimpleCursorAdapter.ViewBinder).
 *
 */
class IconViewBinder implements SimpleCursorAdapter.ViewBinder {
	
	private Context mCx;
	
	private int  mIconColumnIndex;
	
	public IconViewBinder(Context context, int iconColumnIndex) {
		mCx = context;
		mIconColumnIndex = iconColumnIndex;
	}

	/**
	 * Returns true only for the icon column, so the adapter skips its own binding there. Every
	 * other column returns false and is bound as usual.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean result = false;
        
        if (columnIndex == mIconColumnIndex) {
            result = true;

            ImageView iv = (ImageView) view;
            // The column holds a drawable name looked up in this package. A name with no matching
            // resource gives id 0.
            iv.setImageResource(
            		mCx.getResources().getIdentifier(
            				cursor.getString(columnIndex), "drawable", "com.velvavel.beercloud"));
        }

        return result;
	}

}
