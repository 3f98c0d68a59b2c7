/*
 * Serves the site table through a content provider. Query, insert, update and delete each fetch
 * the database from DatabaseProvider and run directly on its SQLite connection. Writes notify
 * observers of the request URI, and query registers that URI on the returned cursor. A UriMatcher,
 * filled by the nested contract, separates a whole-table URI (code 0) from a URI ending in a
 * numeric id (code 1). For the second, selectionFor adds an _id condition.
 */
package eu.dallevo.android.myvizeo.corelibrary.model.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;
import unnamed.DatabaseProvider;
import unnamed.SiteDao;

public class Provider_Sites extends ContentProvider {

    /**
     * Starts empty; patterns are added only in SitesContract's static initializer, so matching
     * before that class loads returns NO_MATCH (-1).
     */
    private static final UriMatcher uriMatcher =  new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This builder is not used for the query below
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SitesContract.tableName);

        // The table name comes from SiteDao, and selectionFor narrows row URIs. For example,
        // <table>/7 with selection "etat = ?" becomes "(etat = ?) AND _id = 7".
        SupportSQLiteQuery supportQuery = SupportSQLiteQueryBuilder.builder(SiteDao.Companion.getTableName())
                .columns(projection)
                .selection(selectionFor(uri, selection), selectionArgs)
                .orderBy(sortOrder)
                .create();

        // Runs on the readable connection of Room's open helper, outside any DAO; the cursor is
        // returned open, so the caller must close it.
        Abstract_database database = DatabaseProvider.getPreferenceDao(getContext().getApplicationContext()).getDatabase();
        Cursor cursor = database.getOpenHelper().getReadableDatabase().query(supportQuery);

        // Lets the cursor's observers re-query when insert, update or delete notify the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // 0 is the code registered for the whole table
        if (matchUri(uri) == 0) {
            // Any code other than 0, including -1 for an unmatched URI, leads to the item type in
            // the else branch.
            return SitesContract.contentTypeDir;
        } else {
            return SitesContract.contentTypeItem;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Abstract_database database = DatabaseProvider.getPreferenceDao(getContext().getApplicationContext()).getDatabase();
        // CONFLICT_REPLACE makes a row that clashes on a unique column, such as an explicit _id,
        // replace the existing one instead of failing. The table is fixed and never taken from the
        // URI.
        long id = database.getOpenHelper().getWritableDatabase().insert(SitesContract.tableName, SQLiteDatabase.CONFLICT_REPLACE, contentValues);

        Uri inserted = null;
        // insert returns -1 on failure; then null is returned and no change is notified.
        if (id > -1) {
            inserted = ContentUris.withAppendedId(SitesContract.CONTENT_URI, id);
            getContext().getContentResolver().notifyChange(uri, null);

        }
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Abstract_database database = DatabaseProvider.getPreferenceDao(getContext().getApplicationContext()).getDatabase();
        int count = database.getOpenHelper().getWritableDatabase().delete(SitesContract.tableName, selectionFor(uri, selection), selectionArgs);

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Abstract_database database = DatabaseProvider.getPreferenceDao(getContext().getApplicationContext()).getDatabase();
        // Uses the same id narrowing as delete; replace on conflict applies when updated values
        // clash with a unique column.
        int count =  database.getOpenHelper().getWritableDatabase().update(SitesContract.tableName, SQLiteDatabase.CONFLICT_REPLACE, contentValues, selectionFor(uri, selection), selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public boolean onCreate() {
        // Opens nothing here; each operation gets the database on demand through DatabaseProvider.
        return true;
    }

    private static int matchUri(Uri uri) {
        // Referencing the contract makes sure its patterns are registered
        String table = SitesContract.tableName;
        return uriMatcher.match(uri);
    }

    private static String selectionFor(Uri uri, String selection) {
        // Only code 1 is narrowed; whole-table and unmatched URIs keep the caller's selection
        // unchanged.
        if (matchUri(uri) != 1) {
            return selection;
        }
        // parseId reads the last path segment, which the # pattern guarantees is numeric for code
        // 1.
        String idClause = BaseColumns._ID + " = " + ContentUris.parseId(uri);
        if (selection == null || selection.isEmpty()) {
            return idClause;
        }
        // The parentheses keep an OR in the caller's selection from escaping the id limit: "a OR
        // b" becomes "(a OR b) AND _id = 5", not "a OR b AND _id = 5".
        return "(" + selection + ") AND " + idClause;
    }

    public final static class SitesContract implements BaseColumns {
        public final static Uri CONTENT_URI;
        public final static String contentTypeItem;
        public final static String contentTypeDir;
        public final static String tableName;

        static {
            // 0: whole table, 1: single row
            uriMatcher.addURI("eu.dallevo.android.myvizeo.corelibrary.model.provider.Provider_MesSites", SiteDao.Companion.getTableName(), 0);
            // # matches one numeric path segment, the row id.
            uriMatcher.addURI("eu.dallevo.android.myvizeo.corelibrary.model.provider.Provider_MesSites", SiteDao.Companion.getTableName() + "/#", 1);
            tableName = SiteDao.Companion.getTableName();
            CONTENT_URI = Uri.parse("content://eu.dallevo.android.myvizeo.corelibrary.model.provider.Provider_MesSites/" + tableName);
            contentTypeDir = "vnd.android.cursor.dir/vnd.eu.dallevo.android.myvizeo.corelibrary.model.provider.Provider_MesSites." + SiteDao.Companion.getTableName();
            contentTypeItem = "vnd.android.cursor.item/vnd.eu.dallevo.android.myvizeo.corelibrary.model.provider.Provider_MesSites." + SiteDao.Companion.getTableName();
        }
    }
}
