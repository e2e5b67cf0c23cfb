/*
 * Stores task records in one SQLite table and exposes them to other components through a
 * ContentProvider addressed by AUTHORITY. A UriMatcher turns each incoming URI into a match code,
 * and every operation switches on that code to pick the table or reject the URI. DatabaseHelper
 * creates the table the first time a database handle is requested and drops and rebuilds it
 * whenever DATABASE_VERSION changes. Insert and delete on the table URI notify content observers.
 * The static clearTempInfoOnExit helper sends a delete for the temporary URI through the content
 * resolver.
 */
package cn.teldanor.socialsec.client.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Content provider over a single SQLite table of tasks. Only the plain table URI and, for delete,
 * the temporary tasks URI are registered with the matcher; every other URI is handled as unknown
 * by each operation.
 */
public class EzidDataProvider extends ContentProvider {
	private static final String TAG = "ezid";
	private static final String EZID_TASK_TABLE_NAME = "social_tasks";
    /**
     * Both public URIs and the matcher entries are built from this string, so changing it changes
     * every address the provider answers to.
     */
    public static final String AUTHORITY = "cn.teldanor.socialsec.client.oversea.data";
	
	public static final Uri CONTENT_URI_TASKS = Uri.parse("content://" + AUTHORITY + "/" + EZID_TASK_TABLE_NAME);	
	/**
	 * Has no table of its own; delete accepts it as TEMP_TASK_ITEM, while query, getType, insert
	 * and update do not handle it.
	 */
	public static final Uri CONTENT_URI_TEMP_TASKS = Uri.parse("content://" + AUTHORITY + "/temp_" + EZID_TASK_TABLE_NAME);
	/**
	 * These names are the keys callers use in ContentValues, projections and selections, and each
	 * must match a column declared in EZID_TASKS_TABLE_CREATE.
	 */
	public static final String COLUMN_USER_NAME = "user_name";
	public static final String COLUMN_VALIDATION_CODE = "val_code";
	public static final String COLUMN_IDCARD_ID = "idcard_id";
	public static final String COLUMN_CREATE_TIME = "create_time";
	public static final String COLUMN_UPLOAD_STATUS = "upload_status";
	public static final String COLUMN_USER_PIC_URL = "user_pic_url";
	public static final String COLUMN_USER_PIC_PATH = "user_pic_path";
	public static final String COLUMN_USER_VIDEO_PATH = "user_video_path";
	public static final String COLUMN_ZIP_PACK_PATH = "zip_pack_path";
	public static final String COLUMN_ZIP_PACK_SIZE = "zip_pack_size";
	public static final String COLUMN_ZIP_PACK_MD5 = "zip_pack_md5";
	public static final String COLUMN_USER_PHONE = "user_phone";
	public static final String COLUMN_SOCIAL_SEC_ID = "social_sec_id";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_DEPARTMENT = "department";
	public static final String COLUMN_PRIMERY_ACCOUNT = "primery_account";
	public static final String COLUMN_CERTFORM_ID = "certform_id";
	public static final String COLUMN_CAP_LOCATION = "cap_location";
	public static final String COLUMN_CERT_STATUS = "cert_status";
	public static final String COLUMN_CERT_STATUS_MESSAGE = "cert_status_message";
    public static final String COLUMN_EZID_CODE = "ezid_code";
	
	private static final String CONTENT_ITEM_TYPE 
		= "cn.teldanor.socialsec.client.oversea.type.item_id";
	
	/**
	 * Returned by getType for the table URI.
	 */
	private static final String CONTENT_TYPE
		= "cn.teldanor.socialsec.client.oversea.type.items";
	
	/**
	 * Any change to this number makes onUpgrade drop and recreate the table, so stored tasks are
	 * lost.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "ezid";

	/**
	 * Codes returned by sUriMatcher.match; the switch statements in each operation branch on them.
	 */
	private static final int TASK_ITEM = 1;
	private static final int TEMP_TASK_ITEM = 2;
	
	/**
	 * Declaring _id as INTEGER PRIMARY KEY makes it the SQLite rowid, so the id returned by
	 * db.insert is the value insert appends to the returned URI; the zip size is kept as TEXT to
	 * match TaskInfo's String field.
	 */
	private static String EZID_TASKS_TABLE_CREATE = 
        "CREATE TABLE " + EZID_TASK_TABLE_NAME + " ("
		+ "_id INTEGER PRIMARY KEY," 
		+ COLUMN_IDCARD_ID + " TEXT," 
		+ COLUMN_USER_NAME + " TEXT," 
        + COLUMN_EZID_CODE + " TEXT," 
		+ COLUMN_CREATE_TIME + " TEXT," 
		+ COLUMN_VALIDATION_CODE + " TEXT," 
		+ COLUMN_UPLOAD_STATUS + " INTEGER,"
		+ COLUMN_USER_PIC_PATH + " TEXT,"
		+ COLUMN_USER_PIC_URL + " TEXT,"
		+ COLUMN_USER_VIDEO_PATH + " TEXT,"
		+ COLUMN_ZIP_PACK_PATH + " TEXT,"
		+ COLUMN_ZIP_PACK_SIZE + " TEXT,"
		+ COLUMN_USER_PHONE + " TEXT,"
		+ COLUMN_SOCIAL_SEC_ID + " TEXT,"
		+ COLUMN_LOCATION + " TEXT,"
		+ COLUMN_ZIP_PACK_MD5 + " TEXT,"
		+ COLUMN_DEPARTMENT + " TEXT,"
		+ COLUMN_PRIMERY_ACCOUNT + " INTEGER,"
		+ COLUMN_CERTFORM_ID + " INTEGER,"
		+ COLUMN_CAP_LOCATION + " TEXT,"
		+ COLUMN_CERT_STATUS + " TEXT,"
		+ COLUMN_CERT_STATUS_MESSAGE + " TEXT"
		+ ");"; 

	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, EZID_TASK_TABLE_NAME, TASK_ITEM);
		sUriMatcher.addURI(AUTHORITY, "temp_" + EZID_TASK_TABLE_NAME, TEMP_TASK_ITEM);
	}
	
	/**
	 * The database file is opened lazily: onCreate runs only when getWritableDatabase or
	 * getReadableDatabase first finds no database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(EZID_TASKS_TABLE_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades do not migrate data; every existing row is discarded and an empty table is
			// created from the current schema.
			db.execSQL("DROP TABLE IF EXISTS " + EZID_TASK_TABLE_NAME);
			db.execSQL(EZID_TASKS_TABLE_CREATE);
		}
	}
	/**
	 * Assigned in onCreate; every CRUD method depends on it being set by then.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db  = mOpenHelper.getWritableDatabase();
		int numberOfRowAffected = 0;
		switch(sUriMatcher.match(uri)) {
			case TASK_ITEM:
				// A null selection deletes all rows, and the return value is the count SQLite
				// reports.
				numberOfRowAffected = db.delete(EZID_TASK_TABLE_NAME, selection, selectionArgs);
				// Observers registered on the table URI are told the data changed, so lists backed
				// by it can refresh.
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case TEMP_TASK_ITEM:
				// No temporary task is ever stored, so there is nothing to delete.
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		return numberOfRowAffected;
	}

	@Override
	public String getType(Uri uri) {
		// Only the table URI has a type; the temporary URI reaches the default branch and throws
		// here even though delete accepts it.
		switch(sUriMatcher.match(uri)) {
        	case TASK_ITEM:
        		return CONTENT_TYPE;
        	default:
        		throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sUriMatcher.match(uri);
		// The initial -1 is kept for any URI other than the table URI, which therefore ends in the
		// SQLException below.
		long id = -1;
		SQLiteDatabase db  = mOpenHelper.getWritableDatabase();
		switch(uriType) {
			case TASK_ITEM:
				id = db.insert(EZID_TASK_TABLE_NAME, "", values);
				break;
		}
		// db.insert returns -1 when the row cannot be written, and rowids start at 1, so only a
		// positive id means success.
		if (id > 0) {
        	Uri taskUri = ContentUris.withAppendedId(uri, id);
        	getContext().getContentResolver().notifyChange(taskUri, null);
        	return taskUri;
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Only the table is set on the builder; projection, selection and sort order go to SQLite
		// as the caller gives them.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch(sUriMatcher.match(uri)) {
			case TASK_ITEM:
				qb.setTables(EZID_TASK_TABLE_NAME);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		SQLiteDatabase db  = mOpenHelper.getReadableDatabase();

        // No grouping or having clause is applied, and no notification URI is set on the returned
        // cursor.
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = sUriMatcher.match(uri);
		// Stays -1 when the URI is not the table URI, so callers get -1 instead of an exception.
		int numberOfRowAffected = -1;
		SQLiteDatabase db  = mOpenHelper.getWritableDatabase();
		switch(uriType) {
			case TASK_ITEM:
				// Unlike insert and delete, a successful update sends no change notification.
				numberOfRowAffected = db.update(EZID_TASK_TABLE_NAME, values, selection, selectionArgs);
				break;
		}
		return numberOfRowAffected;
	}
	
	/**
	 * A null context is ignored; otherwise the delete goes through the content resolver to the
	 * provider registered for AUTHORITY, with no selection.
	 */
	public static void clearTempInfoOnExit(Context context) {
		if (context != null) {
			context.getContentResolver().delete(EzidDataProvider.CONTENT_URI_TEMP_TASKS, null, null);
		}
	}
}
