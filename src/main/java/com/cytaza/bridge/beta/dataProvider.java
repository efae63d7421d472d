/*
 * Serves the highest reached level from the "BridgePrefs" shared preferences through a content
 * provider. query on the "levels" path returns a one-column, one-row cursor. delete, insert and
 * update change nothing and return 0 or null.
 */
package com.cytaza.bridge.beta;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class dataProvider extends ContentProvider
{	
	/**
	 * Set in onCreate; query reads it.
	 */
	private SharedPreferences prefs;
	
    private static final UriMatcher uriMatcher;  
	
	static 
	{
	    uriMatcher = new UriMatcher (UriMatcher.NO_MATCH);

	    // Code 1 matches the bare "levels" path, and code 2 matches that path followed by a
	    // numeric id.
	    uriMatcher.addURI ("com.cytaza.bridge.beta.dataProvider", "levels", 1);
	    uriMatcher.addURI ("com.cytaza.bridge.beta.dataProvider", "levels/#", 2);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
	    prefs = getContext ().getSharedPreferences (
	        "BridgePrefs", Context.MODE_PRIVATE);
	    return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
	    UriMatcher u = uriMatcher;
	    MatrixCursor cursor = null;

	            // first of all, determine the URI match 
	        switch (u.match (uri))
	        {
	// Request of levels
	            case 1 : 
	                // Create new cursor with 1 column: levels
	                String[] columns = { "levels" };
	                cursor = new MatrixCursor (columns);
	                
	            // Query level from preferences
	                int levels = prefs.getInt ("MaxLevel", 1);
	                // A stored 16 is reported as 17; any other value passes through unchanged, and
	                // 1 is used when the key is missing.
	                if (levels == 16) levels = 17;
	            // and add to cursor
	                cursor.addRow (new String[] { "" + levels });
	            break;

	// Request of a single level
	            case 2 :
	              // The parsed id is discarded and the cursor stays null, so a single-level
	              // request returns null, just as an unmatched URI does.
	              ContentUris.parseId (uri);
	          break;
	        }

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
