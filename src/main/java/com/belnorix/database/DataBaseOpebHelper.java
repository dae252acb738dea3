/*
 * SQLite store of phone-call records in one PHONE_BOOK table, reached through a process-wide
 * singleton. init must run before instance returns anything but null, and onCreate builds the
 * table the first time the database file is created. Each method opens the writable database, does
 * its work and closes it before returning. The batch replace, batch update and load methods are
 * synchronized on the helper, while the single insert and the delete methods are not. Rows map
 * field by field to PhoneStateMgr.PhoneStateInfo.
 */
package com.belnorix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnorix.common.util.PhoneStateMgr;

import java.util.ArrayList;
import java.util.List;

public class DataBaseOpebHelper extends SQLiteOpenHelper {
	private static DataBaseOpebHelper sInstance;
	
	public static final String 
	WHERE_PHONE_NUMBER_IS = "PHONE_NUMBER = ";
	
	private static final String sDBName = "SampleList.db";
	/**
	 * Raising this makes the framework call onUpgrade on existing databases instead of onCreate.
	 */
	private static final int sDBVersion = 1;
	
	/**
	 * Creates the singleton on the first call only. Later calls ignore their context and return
	 * the same helper.
	 */
	public static DataBaseOpebHelper init(Context context)
	{
		if (sInstance == null)
			sInstance = new DataBaseOpebHelper(context);
		return sInstance;
	}
	
	/**
	 * Returns null until init has been called.
	 */
	public static DataBaseOpebHelper instance()
	{
		return sInstance;
	}
	
	//构造函数
	private DataBaseOpebHelper(Context context) {
		super(context, sDBName, null, sDBVersion);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		craetePhoneBook(db);		
	}
	
	private void craetePhoneBook(SQLiteDatabase db)
	{
		// IF NOT EXISTS makes a repeat call harmless. DATE_INCOMING holds the long timestamp from
		// PhoneStateInfo.
		db.execSQL("CREATE TABLE IF NOT EXISTS PHONE_BOOK ( " + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
				"NAME TEXT," + 
				"PHONE_NUMBER TEXT," + 
				"IS_CALLIN INTEGER," + 
				"IS_CONNECTED INTEGER," +
				"IS_FAILED INTEGER," +
				"DATE_INCOMING BIGINT" + 
				");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		

	}
	
	//批量更新一组电话号码
	synchronized public void replacePhoneBook(List<PhoneStateMgr.PhoneStateInfo> contactInfo )
	{
		SQLiteDatabase db = getWritableDatabase();
		
		for (PhoneStateMgr.PhoneStateInfo item : contactInfo)
		{
			ContentValues values = new ContentValues ();
			values.put ("NAME", item.name);
			values.put ("PHONE_NUMBER", item.phoneNumber);
			values.put ("IS_CALLIN", item.state);
			values.put ("DATE_INCOMING", item.dateInComing);
			// The readed flag is stored in the IS_CONNECTED column, and loadPhoneBook reads it
			// back from there.
			values.put ("IS_CONNECTED", item.readed);
			// replace behaves as INSERT OR REPLACE. The values carry no _id and no other column is
			// unique, so nothing conflicts and each item adds a new row.
			db.replace ("PHONE_BOOK", "", values);
		}
		db.close();
	}
	
	//批量更新一组电话号码
	synchronized public void updatePhoneBook(List<PhoneStateMgr.PhoneStateInfo> contactInfo )
	{
		SQLiteDatabase db = getWritableDatabase();
		
		for (PhoneStateMgr.PhoneStateInfo item : contactInfo)
		{
			ContentValues values = new ContentValues ();
			values.put ("NAME", item.name);
			values.put ("PHONE_NUMBER", item.phoneNumber);
			values.put ("IS_CALLIN", item.state);
			values.put ("DATE_INCOMING", item.dateInComing);
			values.put ("IS_CONNECTED", item.readed);
			// Matches on the exact number and incoming timestamp pair. Items with no matching row
			// change nothing, and the count that update returns is not checked.
			db.update ("PHONE_BOOK", values, "PHONE_NUMBER = ? AND DATE_INCOMING = ?", 
					new String[]{item.phoneNumber, String.valueOf(item.dateInComing)});
		}
		db.close();
	}
	//插入一条电话号码
	public void insertPhoneBook(PhoneStateMgr.PhoneStateInfo contactInfo)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues ();
		values.put ("NAME", contactInfo.name);
		values.put ("PHONE_NUMBER", contactInfo.phoneNumber);
		values.put ("IS_CALLIN", contactInfo.state);
		values.put ("DATE_INCOMING", contactInfo.dateInComing);
		values.put ("IS_CONNECTED", contactInfo.readed);
		db.insert ("PHONE_BOOK", "", values);
		db.close();
	}
	
	//载入所有电话号码
	synchronized public ArrayList<PhoneStateMgr.PhoneStateInfo> loadPhoneBook ()
	{
		SQLiteDatabase db = getWritableDatabase();
		
		// Newest calls come first.
		final String orderBy = "DATE_INCOMING DESC";
		Cursor cursor = db.query("PHONE_BOOK", 
				new String[]{"_id", "NAME", "PHONE_NUMBER", "IS_CALLIN", "DATE_INCOMING", "IS_CONNECTED"}, 
				null, null, null,null, orderBy);
		ArrayList<PhoneStateMgr.PhoneStateInfo> list = new ArrayList<PhoneStateMgr.PhoneStateInfo>(); 
		while (cursor.moveToNext())
		{
			PhoneStateMgr.PhoneStateInfo item = new PhoneStateMgr.PhoneStateInfo ();
			// These column indexes follow the projection order above, so reordering that array
			// means changing these getters too.
			item.id = cursor.getInt(0);
			item.name = cursor.getString(1);
			item.phoneNumber = cursor.getString(2);
			item.state = cursor.getInt(3);
			item.dateInComing = cursor.getLong(4);
			item.readed = cursor.getInt(5);
			list.add(item);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	
	//根据id删除一条电话号码
	public void deletePhoneBook (int id)
	{
		String where = "_id = " + id;
		SQLiteDatabase db = getWritableDatabase();
		db.delete("PHONE_BOOK", where, null);
		db.close();
	}

	//删除所有数据
	public void drop(String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes the table itself. onCreate runs only for a new database file, so this helper
		// does not recreate PHONE_BOOK afterwards.
		db.execSQL("DROP TABLE " + tableName);
		db.close();		
	}
	
	//删除所有数据
	public void delete(String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row but keeps the table.
		db.delete(tableName, null, null);
		db.close();		
	}
}
