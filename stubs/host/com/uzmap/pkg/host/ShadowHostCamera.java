/*
 * Part of the uzmap host stand-in: the device's camera. Robolectric's camera that also keeps the
 * camera the app opened last, so the host can hold a picture in front of it (MediaSteps camera.qr).
 */
package com.uzmap.pkg.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowHostCamera extends ShadowCamera {
	static Camera opened;

	@Implementation
	protected static Camera open() {
		opened = ShadowCamera.open();
		return opened;
	}
}
