/*
 * SQLite queue of pending events for CloudService: one Events table that insert fills and
 * getAllEvents reads back in a fixed column order, which processQueue reads by index. A change of
 * version drops the table, so queued events are lost on upgrade. getAllEvents keeps the database
 * it opened in m_db, so closeLast can close it once the caller has finished with the cursor.
 */
package com.elrozo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class EventDatabase  extends SQLiteOpenHelper {
	private SQLiteDatabase m_db;
	static final String dbName="ElrozoEventQueue";
	static final String eventTable="Events";
	static final String colID="eventID";
	static final String colEventKey="eventKey";
	static final String colEventValue="eventValue";
	static final String colSubmitTime="eventTime";
	static final String colAPIKey="api_key";
	static final String colBrowserID="browser_id";
	static final String colValType="value_type";
	static final String colUniqueVal="unique_val";
	static final String colPropertySlug="property_slug";
	/**
	 * Raising this number makes onUpgrade run on existing installs.
	 */
	static final int dbVersion=5;

	public EventDatabase(Context context){
		super(context,dbName, null, dbVersion);
		
	}
	private static final String TAG = null;
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE " + eventTable + " ("+colID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+ 
				colEventKey+" TEXT, "+colEventValue+" TEXT, "+colAPIKey+" TEXT, "+colBrowserID+" TEXT, "+
				colSubmitTime+" TEXT,"+colValType+" TEXT,"+colUniqueVal+" INTEGER,"+colPropertySlug+" TEXT)");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Every queued, unsent event is discarded here.
		db.execSQL("DROP TABLE IF EXISTS " + eventTable);
		onCreate(db);

	}
	public void insert(String api_key, String browser_id, String key, String value, String timestamp, String type,int counter,String slug) {
		SQLiteDatabase db  = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put (colEventKey, key);
		cv.put (colEventValue, value);
		cv.put (colSubmitTime, timestamp);
		cv.put (colAPIKey, api_key);
		cv.put (colBrowserID,browser_id);
		cv.put (colValType,type);
		cv.put (colUniqueVal,counter);
		cv.put (colPropertySlug,slug);
		db.insert (eventTable, colID, cv);
	}

	public void delete(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(eventTable,colID+"=?",new String[]{String.valueOf(id)});		
		db.close();				
		}

	public void delete_batch(ArrayList<Integer> delete_ids) {		
		// One delete per id, and the database is closed only after the last one.
		SQLiteDatabase db = getWritableDatabase();
		for(int id:delete_ids)
		{
			Log.d(TAG,"DELETEING: "+id);
			db.delete(eventTable,colID+"=?",new String[]{String.valueOf(id)});		
		}
		db.close();				
		}	
	
	public Cursor getAllEvents() {
		m_db = getReadableDatabase();		
		// Renaming the id to _id does not change positions; the column order here is exactly what
		// processQueue indexes, 0 through 8.
		return m_db.rawQuery("SELECT "+colID+" as _id,"+colEventKey+", "+colEventValue+", "+colSubmitTime+", "+colAPIKey+", "+colBrowserID+", "+colValType+", "+colUniqueVal+", "+colPropertySlug +" from "+eventTable, new String[0]);
	}
	
	public void closeLast()
	{
		if(m_db != null)
			m_db.close();
	}
}
