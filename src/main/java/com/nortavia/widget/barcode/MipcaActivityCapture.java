/*
 * The camera opens once the preview surface exists, either directly in onResume or later in
 * surfaceCreated. Each one-shot preview frame is posted to the decode thread, and only a failed
 * decode re-arms the one-shot callback, so frames never queue up. Autofocus re-runs through the
 * main handler after each focus ends. onPause stops both cycles and releases the camera, and
 * onDestroy ends the decode thread.
 */
package com.nortavia.widget.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.garvarel.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the camera preview and decodes QR codes from its frames on a decode thread, one frame at
 * a time. The first decoded text is returned as the "result" extra with RESULT_OK. The back
 * arrow, the back key or a camera that cannot be opened finish with RESULT_CANCELED. The
 * "titleColor" extra (hex ARGB without "#") colours the title bar.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback {

	/**
	 * Delay in ms between one autofocus finishing and the next one starting.
	 */
	private static final long AUTO_FOCUS_INTERVAL = 1500;

	private Camera camera;
	/**
	 * Set once the surface exists, so onResume can open the camera at once instead of waiting for
	 * surfaceCreated.
	 */
	private boolean hasSurface;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * Used only on the decode thread, and reset after every attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	/** Runs on the main thread: decode results and the auto-focus cycle. */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Id.decode_succeeded:
				setResult(RESULT_OK, new Intent().putExtra("result", (String) msg.obj));
				finish();
				break;
			case Id.decode_failed:
				if (camera != null) {
					// Asks for the next frame only after the previous one failed.
					camera.setOneShotPreviewCallback(MipcaActivityCapture.this);
				}
				break;
			case Id.auto_focus:
				if (camera != null) {
					camera.autoFocus(MipcaActivityCapture.this);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bar2_capture);
		// Set up front so that every exit other than a successful decode, a camera failure
		// included, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		float density = getResources().getDisplayMetrics().density;
		FrameLayout titleBar = new FrameLayout(this);
		// The extra is required: without it the text is "#null", which parseColor rejects by
		// throwing.
		titleBar.setBackgroundColor(Color.parseColor("#" + getIntent().getStringExtra("titleColor")));
		GoBackImageView back = new GoBackImageView(this);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 48 * density converts 48 dp to pixels, for example 144 px at density 3.
		titleBar.addView(back, new FrameLayout.LayoutParams((int) (48 * density), (int) (48 * density)));
		addContentView(titleBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (48 * density)));

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Bound to the decode thread's looper, so decoding stays off the main thread.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
	}

	/** Runs on the decode thread; answers decode_succeeded with the text or decode_failed. */
	private void decode(byte[] data, int width, int height) {
		// Only the luminance plane at the start of the preview buffer is read; the whole frame is
		// the crop area and it is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			handler.obtainMessage(Id.decode_succeeded, text).sendToTarget();
		} catch (ReaderException e) {
			// A ReaderException means no code was read from this frame; decode_failed asks for the
			// next one.
			handler.sendEmptyMessage(Id.decode_failed);
		} finally {
			// Clears the reader's state before the next frame, on success and on failure alike.
			reader.reset();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// The camera then opens from surfaceCreated.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Pending autofocus requests are dropped before the camera goes away.
		handler.removeMessages(Id.auto_focus);
		if (camera != null) {
			// The frame callback is cleared before stopping and releasing, so no frame is
			// delivered from a released camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// quit discards decode messages not yet handled; a decode already running finishes and
		// sends its answer to the main handler.
		decodeThread.quit();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Only the displayed preview is turned 90 degrees; frames passed to decode keep the
			// sensor's orientation.
			camera.setDisplayOrientation(90);
			camera.startPreview();
		} catch (Exception e) {
			// An open or preview failure releases whatever was opened and finishes with the preset
			// RESULT_CANCELED.
			if (camera != null) {
				camera.release();
				camera = null;
			}
			finish();
			return;
		}
		// Starts the first frame request and the first focus; later ones come from decode_failed
		// and onAutoFocus.
		camera.setOneShotPreviewCallback(this);
		camera.autoFocus(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Width and height come from the current preview size so the decoder can lay out the
		// buffer.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame buffer is handed over as is, and no new frame arrives until decode_failed asks
		// for one.
		decodeHandler.obtainMessage(Id.decode, size.width, size.height, data).sendToTarget();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The focus result is ignored; the next focus is scheduled either way.
		handler.sendEmptyMessageDelayed(Id.auto_focus, AUTO_FOCUS_INTERVAL);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice if surfaceCreated runs again.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; the camera itself is released in onPause.
		hasSurface = false;
	}
}
