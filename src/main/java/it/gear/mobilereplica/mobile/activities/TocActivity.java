/*
 * Shows the publication index from DataHolder as a list inside a dialog placed at the top right of
 * the screen. Tapping an entry returns its view tag as the INDEX extra with RESULT_OK and closes
 * the activity; cancelling or touching outside closes it without setting a result. If no index
 * data exists, no dialog is shown.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.widgets.TreeListAdapter;

/**
 * Showcase dell'indice della pubblicazione selezionata.
 */
public class TocActivity extends AppCompatActivity
{

	private AlertDialog mDialog = null;
	private AlertDialog.Builder mTocDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ListView mToc = new ListView(this);

		// Crea una divisore che sfuma ai margini.
		int[] colors = {Color.TRANSPARENT, getResources().getColor(R.color.ceruleo), Color.TRANSPARENT};
		// The colours fade the 2-pixel divider from transparent through R.color.ceruleo and back
		// to transparent.
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
		mToc.setDivider(gradientDrawable);
		mToc.setDividerHeight(2);

		if(DataHolder.getIndexData() != null)
		{
			// Only the index's top-level children are passed, and every row shares this click
			// listener.
			mToc.setAdapter(new TreeListAdapter(TocActivity.this, DataHolder.getIndexData().getFigli(), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent resultIntent = new Intent();
					resultIntent.putExtra("INDEX", (int) v.getTag());
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}));

			mTocDialog = new AlertDialog.Builder(this);
			mTocDialog.setView(mToc);
			mTocDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});
			mDialog = mTocDialog.create();
				// Window attributes are changed between create() and show(): gravity pins the
				// dialog top right and y moves it 100 pixels down.
				WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			lp.y = 100;
			mDialog.getWindow().setAttributes(lp);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
		}
	}
}
