/*
 * Checks that PhotoViewerActivity shows the bitmap placed in the static DataHolder.mMediaBitmap
 * before launch, and hides its share button when the intent's Reserved extra is true.
 */
package it.gear.mobilereplica.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {

	@Test
	public void showsMediaBitmapAndHidesShareWhenReserved() {
		// The viewer shows DataHolder.mMediaBitmap; the "Reserved" extra hides the share button
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// Assigned before buildActivity, because the view is checked right after setup with no
		// further step.
		DataHolder.mMediaBitmap = bitmap;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class).putExtra("Reserved", true);
		PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();

		ImageView imageView = activity.findViewById(R.id.image_view);
		// assertSame proves the very Bitmap object is displayed, not an equal one.
		assertSame(bitmap, ((BitmapDrawable) imageView.getDrawable()).getBitmap());
		// GONE rather than INVISIBLE: the hidden button also takes no space in the layout.
		assertEquals(View.GONE, activity.findViewById(R.id.share).getVisibility());
	}
}
