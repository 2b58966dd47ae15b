/*
 * Part of the uzmap host stand-in: the device's camera and the camera and gallery apps the app
 * hands pictures to.
 *   camera.qr <text>           the person holds a QR code of text in front of the open camera
 *   camera.picture             the camera app takes a picture and returns it to the app that asked
 * The gallery's crop screen (Crop) is installed: it crops the picture square to outputX x outputY
 * and returns it as the "data" extra. The media store (Media) gives each file the system hands to
 * another app a content address (an app built for SDK 29 or older passes file addresses).
 */
package com.uzmap.pkg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

public class MediaSteps implements Steps {
	@Override
	public void start(Host host) throws Exception {
		ComponentName crop = new ComponentName(host.app().getPackageName(), Crop.class.getName());
		ShadowPackageManager pm = shadowOf(host.app().getPackageManager());
		pm.addActivityIfNotPresent(crop);
		IntentFilter f = new IntentFilter("com.android.camera.action.CROP");
		f.addDataType("image/*");
		pm.addIntentFilterForActivity(crop, f);
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
	}

	@Override
	public boolean run(Host host, String verb, String arg) throws Exception {
		switch (verb) {
		case "camera.qr": {
			Camera c = ShadowHostCamera.opened;
			if (c == null || shadowOf(c).isReleased()) {
				host.out().println("host: no camera open");
				return true;
			}
			// the preview frame (NV21): white, grey chroma, the code in the middle
			Camera.Size s = c.getParameters().getPreviewSize();
			byte[] frame = new byte[s.width * s.height * 3 / 2];
			Arrays.fill(frame, 0, s.width * s.height, (byte) 235);
			Arrays.fill(frame, s.width * s.height, frame.length, (byte) 128);
			int side = s.height * 3 / 4, x0 = (s.width - side) / 2, y0 = (s.height - side) / 2;
			BitMatrix m = new QRCodeWriter().encode(arg, BarcodeFormat.QR_CODE, side, side,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (m.get(x, y)) {
						frame[(y0 + y) * s.width + x0 + x] = 16;
					}
				}
			}
			shadowOf(c).invokePreviewCallback(frame);
			return true;
		}
		case "camera.picture": {
			Activity a = host.top();
			ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
			if (r == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) {
				host.out().println("host: no picture asked for");
				return true;
			}
			shadowOf(a).getNextStartedActivityForResult();
			Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			canvas.drawColor(Color.rgb(90, 140, 200));
			Paint p = new Paint();
			p.setColor(Color.rgb(240, 200, 60));
			canvas.drawCircle(320, 240, 150, p);
			Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (OutputStream o = host.app().getContentResolver().openOutputStream(out)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, o);
			}
			shadowOf(a).callOnActivityResult(r.requestCode, Activity.RESULT_OK, new Intent());
			return true;
		}
		default:
			return false;
		}
	}

	/** The media store: scan_file gives a file a content address through which it is read and written. */
	public static class Media extends ContentProvider {
		private int count;

		@Override
		public synchronized Bundle call(String method, String arg, Bundle extras) {
			final File file = new File(arg);
			Uri uri = Uri.parse("content://media/external/file/" + ++count);
			ShadowContentResolver r = shadowOf(getContext().getContentResolver());
			r.registerOutputStreamSupplier(uri, () -> {
				try {
					return new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			r.registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The gallery's crop screen. */
	public static class Crop extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent i = getIntent();
			Bitmap b = BitmapFactory.decodeFile(i.getData().getPath());
			if (b != null) {
				int side = Math.min(b.getWidth(), b.getHeight());
				b = Bitmap.createBitmap(b, (b.getWidth() - side) / 2, (b.getHeight() - side) / 2, side, side);
				setResult(RESULT_OK, new Intent().putExtra("data", Bitmap.createScaledBitmap(b,
						i.getIntExtra("outputX", side), i.getIntExtra("outputY", side), true)));
			}
			finish();
		}
	}
}
