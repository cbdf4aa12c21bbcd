/*
 * Shows the bitmap stored in DataHolder.mMediaBitmap full screen, with a PhotoViewerManager
 * attached to the image view and cleaned up in onDestroy. The share button needs write-storage and
 * get-accounts permissions. If both are granted it shares at once; otherwise it requests the
 * missing ones and continues in onRequestPermissionsResult. Sharing saves the bitmap as a JPEG and
 * sends it through a FileProvider URI in a chooser. A denial opens a dialog that can send the user
 * to the app's settings page.
 */
package it.gear.mobilereplica.mobile.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.widgets.photoviewer.PhotoViewerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewerActivity extends Activity {
	private PhotoViewerManager mPhotoViewerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_viewer);
		// A touch outside the window closes the viewer.
		setFinishOnTouchOutside(true);
		ImageView imageView = (ImageView) findViewById(R.id.image_view);
		imageView.setImageBitmap(DataHolder.mMediaBitmap);
		mPhotoViewerManager = new PhotoViewerManager(imageView);
		// A true "Reserved" extra hides the share button, so sharing cannot start.
		if(getIntent().getBooleanExtra("Reserved", false)){
			findViewById(R.id.share).setVisibility(View.GONE);
		}
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					boolean isWritePermitted = (ContextCompat.checkSelfPermission(PhotoViewerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED);
					boolean isAccountPermitted = (ContextCompat.checkSelfPermission(PhotoViewerActivity.this, Manifest.permission.GET_ACCOUNTS)
							== PackageManager.PERMISSION_GRANTED);

					if (isWritePermitted && isAccountPermitted) {
						sharePhoto();
					} else {
						// Only the permissions not yet granted are requested.
						List<String> permissionList = new ArrayList<>();
						if(!isWritePermitted)
							permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if(!isAccountPermitted)
							permissionList.add(Manifest.permission.GET_ACCOUNTS);
						String[] permissions = new String[permissionList.size()];
						permissionList.toArray(permissions);
						// This request code must equal the one checked in
						// onRequestPermissionsResult.
						ActivityCompat.requestPermissions(PhotoViewerActivity.this, permissions, 12563);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private void sharePhoto() {
		String publicAttachmentPath = PDFController.getInstance().createAttachmentPublicPath(PhotoViewerActivity.this);
		// A fixed file name means each share overwrites the same file. The path is joined without
		// a separator, so the public path must already end with one.
		String fullPath = publicAttachmentPath + "temporary_file.jpg";
		File newFile = Common.saveBitmapToFile(DataHolder.mMediaBitmap, fullPath);
		// A null file means saving failed, and nothing is shared.
		if (newFile != null) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("image/jpeg");
			// The authority is the package name plus ".provider" and must match a provider
			// declared for the app.
			Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",
					newFile);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mPhotoViewerManager != null)
			mPhotoViewerManager.cleanup();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result decides the outcome, even when two permissions were
		// requested.
		if(requestCode == 12563 && grantResults.length > 0){
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
				sharePhoto();
			}else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
				handlePermissionDenied();
			}
		}
	}

	/**
	 * Handle permission denied by taking user to granting permission
	 */
	private void handlePermissionDenied() {
		new MobileReplicaDialog(this, getString(R.string.permission_denied_msg), getString(R.string.modify_permission),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens this package's app-details settings screen as a new task, where
						// the user can grant the permissions.
						Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				}, getString(R.string.button_cancel), null).show();
	}
}
