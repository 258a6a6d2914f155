// Stand-in for the device's calendar provider (content://com.android.calendar, absent on these machines): calendars, events and reminders in SQLite.
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * Serves calendars, calendars/#, events, events/#, reminders and reminders/# with the columns of
 * CalendarContract that the app writes. As on a device, a calendar can only be inserted by a sync
 * adapter (caller_is_syncadapter=true with the account name and type as query parameters), and
 * deleting events deletes their reminders. Not in the app manifest: register it with
 * Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar").
 */
public class CalendarStandInProvider extends ContentProvider {

    private static final int CALENDARS = 0;
    private static final int CALENDAR_ID = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final int REMINDERS = 4;
    private static final int REMINDER_ID = 5;
    private static final String[] TABLES = {"Calendars", "Calendars", "Events", "Events", "Reminders", "Reminders"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDER_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar_stand_in.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, "
                        + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                        + Calendars.VISIBLE + " INTEGER, " + Calendars.CALENDAR_COLOR + " INTEGER, "
                        + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, " + Calendars.SYNC_EVENTS + " INTEGER, "
                        + Calendars.CALENDAR_TIME_ZONE + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT, "
                        + Calendars.CAN_ORGANIZER_RESPOND + " INTEGER)");
                // Only these event columns exist, so naming DURATION, RRULE, ALL_DAY or another
                // platform column in an insert, update or projection fails here, while the device
                // provider accepts them.
                db.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.DTSTART + " INTEGER, "
                        + Events.DTEND + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                        + Events.EVENT_LOCATION + " TEXT, " + Events.EVENT_TIMEZONE + " TEXT)");
                db.execSQL("CREATE TABLE Reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, "
                        + Reminders.METHOD + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** For an id URI, narrows the selection to that row; the id comes first among the arguments. */
    private static String where(int match, String selection) {
        if (match % 2 == 0) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (match % 2 == 0) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // Each URI reads only its own table; on a device an events query also returns the owning
        // calendar's columns, such as its account name and color.
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match], projection, where(match, selection),
                whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        Context context = getContext();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, where the device provider reports types for events
        // and reminders.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match % 2 == 1) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (match == CALENDARS && (!"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))
                || uri.getQueryParameter(Calendars.ACCOUNT_NAME) == null
                || uri.getQueryParameter(Calendars.ACCOUNT_TYPE) == null)) {
            throw new IllegalArgumentException("Only sync adapters may insert calendars: " + uri);
        }
        // Rows are stored as given, where the device provider rejects an event that lacks a
        // calendar id, a start time, a time zone, or both an end time and a duration.
        long id = helper.getWritableDatabase().insertOrThrow(TABLES[match], null, values);
        Uri base = uri.buildUpon().clearQuery().build();
        notifyChange(base);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int rows = helper.getWritableDatabase().update(TABLES[match], values, where(match, selection),
                whereArgs(match, uri, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = where(match, selection);
        String[] args = whereArgs(match, uri, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only event deletes cascade here; deleting a calendar leaves its events, which the
            // device provider removes along with it.
            if (match == EVENTS || match == EVENT_ID) {
                db.delete("Reminders", Reminders.EVENT_ID + " IN (SELECT " + Events._ID + " FROM Events"
                        + (where == null || where.isEmpty() ? "" : " WHERE " + where) + ")", args);
            }
            int rows = db.delete(TABLES[match], where, args);
            db.setTransactionSuccessful();
            if (rows > 0) {
                notifyChange(uri);
            }
            return rows;
        } finally {
            db.endTransaction();
        }
    }
}
