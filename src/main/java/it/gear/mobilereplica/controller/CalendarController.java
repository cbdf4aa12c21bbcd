/*
 * Copies a maintenance list into a local device calendar owned by an account named after the app.
 * manageMaintenanceList deletes every event in that calendar, then adds one event and one
 * 15-minute alert for each item. getLocalCalendar finds that calendar, or creates it through a
 * sync-adapter URI. deleteLocalCalendar removes the calendar rows for the same account.
 */
package it.gear.mobilereplica.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Maintenance;

import java.util.List;
import java.util.TimeZone;

public class CalendarController {
	
	
	/**
	 * Only the _ID column, at index 0, is actually read.
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] {Calendars._ID
	    , Calendars.ACCOUNT_NAME
	    , Calendars.CALENDAR_DISPLAY_NAME
	    , Calendars.OWNER_ACCOUNT
	  };
	private static final int PROJECTION_CAL_ID_INDEX = 0;
	
	public static void manageMaintenanceList(Context context, List<Maintenance> list) {
		// A null or empty list leaves the existing events untouched instead of clearing them.
		if (list != null && list.size() > 0) {
			deleteMaintenanceEvents(context);
			for (Maintenance item : list) {
				createMaintenanceEvent(context, item);
			}
		}
	}
	
	public static void deleteLocalCalendar(Context context) {
		ContentResolver cr = context.getContentResolver();
		// The account name and type in the sync-adapter URI select which calendar rows are
		// deleted; the selection itself is null.
		cr.delete(asSyncAdapter(context.getString(R.string.app_name)), null, null);
	}
	
	private static void deleteMaintenanceEvents(Context context) {
		ContentResolver cr = context.getContentResolver(); 
		// getLocalCalendar creates the calendar if it is missing, so deleting events also makes
		// sure the calendar exists.
		long calId = getLocalCalendar(context);
		cr.delete(Events.CONTENT_URI, "calendar_id = ?" , new String[] { String.valueOf(calId) });
	}
	
	private static void createMaintenanceEvent(Context context, Maintenance item) {
		ContentValues values = new ContentValues();
			// Start and end are both the end date, which gives a zero-length event at the moment
			// the maintenance ends.
			values.put( Events.DTSTART, item.getEndDate().getTime());
			values.put( Events.DTEND, item.getEndDate().getTime());
			values.put( Events.TITLE, item.getDescription() );
			values.put( Events.DESCRIPTION, item.getDescription() );
			// getLocalCalendar runs its query again for each item.
			values.put( Events.CALENDAR_ID, getLocalCalendar(context));
			values.put( Events.EVENT_TIMEZONE, TimeZone.getDefault().getID() );
		 
			Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, values);
			// The new event id is the last path segment of the returned URI; the reminder below is
			// attached to it.
			long event_id = Long.parseLong(uri.getLastPathSegment());
		 
			ContentValues reminderValues = new ContentValues();
			// The alert fires 15 minutes before the event start.
			reminderValues.put (Reminders.MINUTES, 15); // 15 minutes 
			reminderValues.put (Reminders.EVENT_ID, event_id);
			reminderValues.put (Reminders.METHOD, Reminders.METHOD_ALERT);
		 
			context.getContentResolver().insert (Reminders.CONTENT_URI, reminderValues);
	}

	/**
	 * Return the id of the calendar for the local account, creating it if missing
	 * 
	 * @param context
	 *            the application context
	 * @return the id of the local calendar
	 */
	@SuppressWarnings("deprecation")
	private static long getLocalCalendar(Context context) {
		String account = context.getString(R.string.app_name);
		ContentResolver cr = context.getContentResolver();
		// Matches calendars by both account name and the local account type.
		Cursor cursor = cr.query(Calendars.CONTENT_URI, CALENDAR_PROJECTION, 
			      "((" + Calendars.ACCOUNT_NAME + " = ?) AND (" 
			             + Calendars.ACCOUNT_TYPE + " = ?))"
			      , new String[] { 
			            account,
			            CalendarContract.ACCOUNT_TYPE_LOCAL
			      }, null);
		
		long id = 0;
		// The first matching row is used.
		if ((cursor != null) && (cursor.moveToNext())) {
			id = cursor.getLong(PROJECTION_CAL_ID_INDEX);
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			ContentValues values = new ContentValues();
			values.put(Calendars.ACCOUNT_NAME, account);
			values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
			values.put(Calendars.NAME, context.getPackageName());
			values.put(Calendars.CALENDAR_DISPLAY_NAME, account);
			values.put(Calendars.CALENDAR_ACCESS_LEVEL, 800);
			values.put(Calendars.OWNER_ACCOUNT, account);
			values.put(Calendars.VISIBLE, 1);
			values.put(Calendars.SYNC_EVENTS, 1);
			// The calendar provider lets only sync adapters create calendars, so the insert goes
			// through the sync-adapter URI; the new id is read from the returned URI.
			Uri uri=context.getContentResolver().insert(asSyncAdapter(account), values);
			id = Long.parseLong(uri.getLastPathSegment());
		}
		return id;
	}

	
	/**
	 * Builds the Calendars URI flagged as coming from a sync adapter, scoped to the given account
	 * name and the local account type.
	 */
	private static Uri asSyncAdapter(String account) {
	  return Calendars.CONTENT_URI.buildUpon()
	                 .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
	                 .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
	                 .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
	                 .build();
	}
	
}
