package it.gear.mobilereplica;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.gear.mobilereplica.base.R;

/**
 * The build's resources reach the app: aapt's R, the merged resources and the qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	private View inflate(int layout) {
		Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MobileReplica);
		return LayoutInflater.from(ctx).inflate(layout, null);
	}

	@Test
	public void layoutsHoldTheViewsTheirCodeLooksUp() {
		assertTrue(inflate(R.layout.splash).findViewById(R.id.splash_image) instanceof ImageView);
		View main = inflate(R.layout.main);
		assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
	}

	@Test
	public void phoneIsNotTv() {
		assertFalse(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.tv));
	}

	@Test
	@Config(qualifiers = "television")
	public void televisionQualifierMakesTv() {
		assertTrue(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.tv));
	}
}
