/*
 * Shows a note editor inside a MaterialDialog, prefilled from the "OldNote" extra, and returns the
 * edited text as the data URI of the result Intent. Save and cancelling the dialog (back or a
 * touch outside) both set RESULT_OK with the text and the original note, while the delete button
 * sets RESULT_CANCELED with an empty Intent. The field's height in lines is picked from the screen
 * diagonal and orientation, both when created and on each configuration change.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.MRConstants;

public class MRNoteActivity extends Activity
{
	/**
	 * Read from the launching Intent and sent back under the same key; it must be present, since
	 * onCreate calls equals on it.
	 */
	private String oldNote;

	MaterialDialog noteDialog;
	EditText noteInput;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = this.getResources()
				.getDisplayMetrics();
		double dens = metrics.densityDpi;
		double wi = (double) metrics.widthPixels;
		double hi = (double) metrics.heightPixels;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
		// Diagonal in inches is sqrt(w² + h²) / dpi; e.g. 1080x1920 pixels at 480 dpi gives about
		// 2202.9 / 480 ≈ 4.59 inches.
		double screenInches = Math.sqrt(x + y) / dens;

		handleEditDims(noteInput, screenInches);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		oldNote = getIntent().getStringExtra("OldNote");

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View noteInputView = inflater.inflate(R.layout.edit_text, null);
		noteInput = (EditText) noteInputView;

		DisplayMetrics metrics = this.getResources()
				.getDisplayMetrics();
		double dens = metrics.densityDpi;
		double wi = (double) metrics.widthPixels;
		double hi = (double) metrics.heightPixels;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
		double screenInches = Math.sqrt(x + y) / dens;

		// This default stays only when handleEditDims matches no range, as for a diagonal of
		// exactly 4.35, 6.77 or 9.00.
		noteInput.setMinLines(MRConstants.NOTE_EDIT_TEXT_MIN_LINES);

		handleEditDims(noteInput, screenInches);

		noteInput.setMovementMethod(new ScrollingMovementMethod());
		// An empty note leaves the field blank; otherwise the cursor is put after the last
		// character.
		if (!oldNote.equals(""))
		{
			noteInput.setText(oldNote);
			noteInput.setSelection(oldNote.length());
		}
		MaterialDialog.Builder builder = new MaterialDialog.Builder(MRNoteActivity.this);
		builder.title(R.string.note_title);
		builder.customView(noteInputView, true);
		builder.positiveText(R.string.button_save);
		builder.negativeText(R.string.button_delete);
		builder.callback(new MaterialDialog.ButtonCallback()
		{
			@Override
			public void onPositive(MaterialDialog dialog)
			{
				saveNote();
				finish();
				super.onPositive(dialog);
			}

			@Override
			public void onNegative(MaterialDialog dialog)
			{
				// Delete discards the text: the caller gets RESULT_CANCELED and no data.
				Intent i = new Intent();
				setResult(Activity.RESULT_CANCELED, i);
				finish();

				super.onNegative(dialog);
			}

		});
		noteDialog = builder.build();
		// Resizing lets the keyboard shrink the dialog rather than cover the field.
		noteDialog.getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Cancelling, also by the outside touch allowed below, keeps the text just like Save.
		noteDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				saveNote();
				finish();
			}
		});

		noteDialog.show();
		noteDialog.setCanceledOnTouchOutside(true);

		noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Whenever the field gains focus the keyboard is forced visible.
					noteDialog.getWindow()
							.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}

		});
	}

	/**
	 * Sets min and max lines to the same count, fixing the height: above 9 inches 6 landscape / 18
	 * portrait, 6.77–9 gives 3/14, 4.35–6.77 gives 2/8, below 4.35 gives 2/5; e.g. 4.59 inches in
	 * portrait gives 8 lines.
	 */
	private void handleEditDims(EditText note, double screenInch)
	{
		if (screenInch > 6.77 && screenInch < 9.00)
		{
			if (this.getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				note.setMaxLines(3);
				note.setMinLines(3);
			}
			else
			{
				note.setMaxLines(14);
				note.setMinLines(14);
			}
		}
		else if (screenInch > 9.00)
		{
			if (this.getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				note.setMaxLines(6);
				note.setMinLines(6);
			}
			else
			{
				note.setMaxLines(18);
				note.setMinLines(18);
			}
		}
		else if (screenInch < 6.77 && screenInch > 4.35)
		{
			if (this.getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				note.setMaxLines(2);
				note.setMinLines(2);
			}
			else
			{
				note.setMaxLines(8);
				note.setMinLines(8);
			}
		}
		else if (screenInch < 4.35)
		{
			if (this.getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				note.setMaxLines(2);
				note.setMinLines(2);
			}
			else
			{
				note.setMaxLines(5);
				note.setMinLines(5);
			}
		}

	}

	/**
	 * Only sets the result; callers call finish themselves, and the caller recovers the text with
	 * getData on the returned Intent.
	 */
	private void saveNote()
	{
		Intent i = new Intent();
		i.setData(Uri.parse(noteInput.getText()
				.toString()));
		i.putExtra("OldNote", oldNote);
		setResult(Activity.RESULT_OK, i);
	}
}
