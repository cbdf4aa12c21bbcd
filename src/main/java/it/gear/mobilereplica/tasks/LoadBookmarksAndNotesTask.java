/*
 * Loads the notes and bookmarks of one PDF in the background behind a wait dialog, hands them to
 * the PDFController singleton and opens BookmarksNotesDialog to show them. The background step
 * returns an empty string when nothing was found and "Done" otherwise. onPostExecute uses that
 * marker to decide whether to show the no-notes message.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.dialogs.BookmarksNotesDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.PageAttachments;

import java.util.Vector;

public class LoadBookmarksAndNotesTask extends AsyncTask<String, Void, String> {

	private ProgressDialog progressDialog;
	private Context context;
	private String pdfName;
	private Document mDocument;

	public LoadBookmarksAndNotesTask(Context context, String pdfName, Document mDoc) {
		super();
		this.context = context;
		this.pdfName = pdfName;
		this.mDocument = mDoc;
	}

	@Override
	protected void onPreExecute() {
	  try {
	    progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading_wait_message), true);
	  } catch (Throwable t) {
	    (new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message))).show();
	  }
	}

	@Override
	protected String doInBackground(String... params) {
		Vector<PageAttachments> bookmarksNotesList = null;
		PDFController control = PDFController.getInstance();
		bookmarksNotesList = control.getNotesAndBookmarks(context, pdfName, mDocument);
		
		//If the list is null no bookmark/Notes are found for the PDF
		if(bookmarksNotesList == null){
			return "";
		}
		
		// The list travels to the dialog through the controller singleton, not through the Intent.
		control.setNotesBookmarks(bookmarksNotesList);
		Intent intent = new Intent(context, BookmarksNotesDialog.class);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
		
		return "Done";
	}

	@Override
	protected void onPostExecute(String result) {
	  try { 
	    progressDialog.dismiss();
	    //If the list is null no bookmark/Notes are found for the PDF
      if (result.equals("")) {
        (new MobileReplicaDialog(context,
            context.getString(R.string.no_pdf_notes_bookmarks_message))).show();
      }
	  } catch (Throwable t) {
	    // The cast requires an Activity context. The error dialog is skipped when that Activity is
	    // already finishing, because a dialog cannot be attached to it.
	    if (!((Activity) context).isFinishing()) {
        (new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message))).show();
	    }
	  }
	}
}
