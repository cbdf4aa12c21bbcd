package it.gear.mobilereplica.controller;

import android.content.Context;

import it.gear.mobilereplica.model.Action;
import it.gear.mobilereplica.model.db.MRDBAdapter;

import java.util.ArrayList;

public class ActionsController {

	/**
	 * Saves an action into database
	 * 
	 * @param context
	 * @param action
	 */
	public static void storeAction(Context context, Action action) {
		// If the database cannot be opened the action is dropped silently; the caller is not told.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(context) == null)
			return;
		dbAdapter.insertIntoActions(action);
		dbAdapter.close();
	}

	/**
	 * Saves an action into database
	 * 
	 * @param context
	 * @param actionText
	 * @param productCode
	 * @param actionKind
	 * @param date
	 */
	public static void storeAction(Context context, String actionText,
			String productCode, int actionKind, long date) {
		storeAction(context,
				new Action(actionText, productCode, actionKind, date));
	}

	/**
	 * returns all saved actions into the database
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<Action> getActions(Context context) {
		ArrayList<Action> actions = null;
		MRDBAdapter dbAdapter = new MRDBAdapter();
		// Returns null, not an empty list, when the database cannot be opened, so callers must
		// check for null.
		if (dbAdapter.createOrOpenDB(context) == null)
			return actions;
		actions = dbAdapter.getActions();
		dbAdapter.close();
		return actions;
	}

	/**
	 * Deletes syncronized actions from database
	 * 
	 * @param context
	 * @param actionsToSync
	 */
	public static void deleteActionsFromDb(Context context,
			ArrayList<Action> actionsToSync) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		// Only the actions in the given list are deleted; the rest stay for a later sync.
		if (dbAdapter.createOrOpenDB(context) == null)
			return;
		dbAdapter.deleteActionsFromDb(actionsToSync);
		dbAdapter.close();
	}

}
