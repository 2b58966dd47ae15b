/*
 * Each step is started with startActivityForResult under its own request code, and
 * onActivityResult routes the result by that code: a taken or picked picture goes to crop, and the
 * cropped bitmap goes to upload. The result is set to failure before anything else, so every path
 * that finishes without setting its own result reports RESULT_FAIL. The file field photo links the
 * camera request to its result, because the camera writes there and returns no picture data. Only
 * the upload callbacks run on another context, and they return to the UI thread before setting the
 * result or finishing.
 */
package com.nortavia.widget.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvarel.R;
import com.qiniu.io.IO;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.UploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks whether to take a picture or pick one, crops it square with an installed crop activity
 * (a chooser of CropOption rows when there are several), shows and uploads the cropped picture,
 * and finishes with result 2 and the uploaded key as the "KEY" extra. Cancelling any step, no
 * crop activity, or a failed upload finish with result 1 and an intent without "KEY".
 */
public class CameraActivity extends Activity {

	/**
	 * RESULT_DONE is set only in the upload success callback; every other exit keeps the
	 * RESULT_FAIL set in onCreate.
	 */
	private static final int RESULT_FAIL = 1;
	private static final int RESULT_DONE = 2;

	/**
	 * TAKE and PICK both lead to crop, and CROP leads to upload; the codes only need to differ
	 * from each other.
	 */
	private static final int REQUEST_TAKE = 1;
	private static final int REQUEST_PICK = 2;
	private static final int REQUEST_CROP = 3;

	/** Where the camera writes the picture it takes. */
	private File photo;

	/**
	 * Shared by the source dialog and the crop chooser, so backing out of either ends the activity
	 * with the failure result already set.
	 */
	private final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_view);
		// Set first so that a cancel, a missing cropper, a null bitmap, a write error or a failed
		// upload can finish without setting a result.
		setResult(RESULT_FAIL, new Intent());
		// The path is the same on every run, so each new capture overwrites the last one.
		photo = new File(getExternalCacheDir(), "camera.jpg");
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title)
				.setPositiveButton(R.string.dialog_p_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// With EXTRA_OUTPUT the camera writes to photo, which is why the
						// REQUEST_TAKE branch crops Uri.fromFile(photo) and does not read data.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
						startActivityForResult(intent, REQUEST_TAKE);
					}
				})
				.setNegativeButton(R.string.dialog_n_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
					}
				})
				.setOnCancelListener(cancel).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Covers the user cancelling the camera, the picker or the cropper, in any of the three
		// steps.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		switch (requestCode) {
		case REQUEST_TAKE:
			crop(Uri.fromFile(photo));
			break;
		case REQUEST_PICK:
			crop(data.getData());
			break;
		case REQUEST_CROP:
			// The bitmap arrives in the "data" extra because crop asks for return-data; upload
			// handles a null bitmap by finishing.
			upload((Bitmap) data.getParcelableExtra("data"));
			break;
		}
	}

	/**
	 * Asks the package manager for every activity that handles the crop action. With none it
	 * finishes, with exactly one it starts it, and with several it shows a chooser.
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Lets the cropper read a content URI returned by the picker.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		// A 1:1 aspect and a 200 x 200 output give a square crop.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list.isEmpty()) {
			finish();
			return;
		}
		final List<CropOption> options = new ArrayList<CropOption>();
		for (ResolveInfo ri : list) {
			CropOption option = new CropOption();
			option.title = ri.loadLabel(pm);
			option.icon = ri.loadIcon(pm);
			// Each option gets its own copy of the intent, pinned to one component, so picking an
			// option opens exactly that activity.
			option.appIntent = new Intent(intent).setComponent(
					new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
			options.add(option);
		}
		if (options.size() == 1) {
			startActivityForResult(options.get(0).appIntent, REQUEST_CROP);
			return;
		}
		// The layout id is 0 because getView inflates crop_selector itself and reuses convertView
		// when one is given.
		ArrayAdapter<CropOption> adapter = new ArrayAdapter<CropOption>(this, 0, options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.crop_selector, parent, false);
				((ImageView) row.findViewById(R.id.iv_icon)).setImageDrawable(getItem(position).icon);
				((TextView) row.findViewById(R.id.tv_name)).setText(getItem(position).title);
				return row;
			}
		};
		new AlertDialog.Builder(this).setTitle(R.string.pic_btn)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row index, and the adapter shows options in list order.
						startActivityForResult(options.get(which).appIntent, REQUEST_CROP);
					}
				})
				.setOnCancelListener(cancel).show();
	}

	private void upload(Bitmap bitmap) {
		if (bitmap == null) {
			finish();
			return;
		}
		// Overwrites crop.jpg on each upload; the file is written as JPEG at quality 90.
		File file = new File(getExternalCacheDir(), "crop.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The stream is closed before putFile so that the whole file is on disk.
			out.close();
		} catch (IOException e) {
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image_view)).setImageBitmap(bitmap);
		IO.putFile(file, UploadTask.FileType.IMG, new CallBack() {

			@Override
			public void onSuccess(final UploadCallRet ret) {
				// setResult and finish are posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(RESULT_DONE, new Intent().putExtra("KEY", ret.getKey()));
						finish();
					}
				});
			}

			// Progress is ignored.
			@Override
			public void onProcess(long current, long total) {
			}

			@Override
			public void onFailure(CallRet ret) {
				// Finishing here keeps the preset RESULT_FAIL and its intent without "KEY".
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}

			@Override
			public void onAuthz(String key, String etag, boolean ret) {
			}
		});
	}
}
