/*
 * Content provider over the chats table in chat.db, which holds the chat history. It accepts two
 * URIs: the whole table, and one row by _id. whereFor and argsFor turn a row URI into an extra _id
 * condition, so query, update and delete all match rows the same way. Every write sends a change
 * notice and every query cursor is registered on its URI, so views over the history hear of
 * changes.
 */
package com.vellavel.ok.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 聊天记录: content://com.vellavel.ok.provider.Chat/chats 与 .../chats/<_id>
 */
public class ChatProvider extends ContentProvider {

	private static final String AUTHORITY = "com.vellavel.ok.provider.Chat";
	private static final String TABLE_NAME = "chats";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	private static final String DB_NAME = "chat.db";
	private static final int DB_VERSION = 1;

	private static final int MESSAGES = 1;
	private static final int MESSAGE_ID = 2;
	/**
	 * Starting from NO_MATCH, any other path matches -1, which getType, whereFor and insert reject
	 * with IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, MESSAGES);
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/#", MESSAGE_ID);
	}

	private SQLiteOpenHelper mOpenHelper;

	private static class ChatDatabaseHelper extends SQLiteOpenHelper {

		public ChatDatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps _id values from being reused after rows are deleted.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "date INTEGER,"
					+ "from_me INTEGER,"
					+ "jid TEXT,"
					+ "message TEXT,"
					+ "read INTEGER,"
					+ "send_type TEXT,"
					+ "upload TEXT,"
					+ "duration TEXT,"
					+ "pid TEXT,"
					+ "location_title TEXT,"
					+ "location_lat REAL,"
					+ "location_lon REAL,"
					+ "business_type INTEGER,"
					+ "business_accounts TEXT,"
					+ "order_no TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new ChatDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case MESSAGES:
			return "vnd.android.cursor.dir/vnd.vellavel.chat";
		case MESSAGE_ID:
			return "vnd.android.cursor.item/vnd.vellavel.chat";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * sortOrder may carry a "limit … offset …" tail, as ChatActivity pages the history with it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_NAME, projection,
				whereFor(uri, selection), argsFor(uri, selectionArgs), null, null, sortOrder);
		// Registers the cursor for change notices on this URI, so its observers hear of the
		// notifyChange calls made by insert, update and delete.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting through a row URI throws, because a new row's _id comes from the database.
		if (URI_MATCHER.match(uri) != MESSAGES) {
			throw new IllegalArgumentException("Cannot insert into URI: " + uri);
		}
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on error; the caller then gets null and no notice is
		// sent.
		if (rowId < 0) {
			return null;
		}
		Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(noteUri, null);
		return noteUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(TABLE_NAME, values,
				whereFor(uri, selection), argsFor(uri, selectionArgs));
		// Sends the notice even when no row changed; delete does the same.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE_NAME,
				whereFor(uri, selection), argsFor(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	// the selection, narrowed to the row for .../chats/<_id>
	private static String whereFor(Uri uri, String selection) {
		switch (URI_MATCHER.match(uri)) {
		case MESSAGES:
			return selection;
		case MESSAGE_ID:
			// The parentheses keep an OR in the caller's selection from escaping the _id test: for
			// .../chats/42 with "jid=? OR read=0" the clause becomes "_id=? AND (jid=? OR
			// read=0)".
			return selection == null || selection.length() == 0 ? "_id=?"
					: "_id=? AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	// the row's _id comes first among the values of .../chats/<_id>
	private static String[] argsFor(Uri uri, String[] selectionArgs) {
		if (URI_MATCHER.match(uri) != MESSAGE_ID) {
			return selectionArgs;
		}
		// Continuing the example, args [a] become [42, a], and null args give just [42]; this
		// order must match whereFor, which puts _id=? first.
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}
}
