/*
 * Three Robolectric checks on startup. The first checks the application class, the shared Global
 * context and the order in which the two services start. The second checks that the messaging
 * service stops itself when the manifest metadata is cleared. The third checks that every resource
 * pinned in public.xml keeps the id that R gives it.
 */
package com.nortavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.garvarel.R;
import com.nortavia.activity.EntranceActivity;
import com.nortavia.service.MsgService;
import com.nortavia.service.ProcService;
import com.nortavia.utils.Global;

import java.io.File;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** The manifest's application starts both services, then the launcher opens. */
	@Test
	public void appStartsServicesAndOpensEntrance() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		assertEquals(Application.class, app.getClass());
		assertSame(app, Global.CONTEXTE);
		ShadowApplication shadow = shadowOf(app);
		// getNextStartedService returns the started services in order, so this requires
		// ProcService to start before MsgService.
		assertEquals(ProcService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		assertEquals(MsgService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class, new Intent(app, EntranceActivity.class)).setup().get();
		assertNotNull(activity.getWebView());
	}

	/** Without the manifest's meta-data the messaging service stops itself instead of crashing. */
	@Test
	public void msgServiceStopsWithoutMetaData() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Removes the application metadata from the package manager before the service is created.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		Field mode = MsgService.class.getDeclaredField("mode");
		mode.setAccessible(true);
		// mode is a static field that outlives any instance, so reflection sets it to null before
		// create runs.
		mode.set(null, null);
		org.robolectric.android.controller.ServiceController<MsgService> service = Robolectric.buildService(MsgService.class).create();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	/** Each resource pinned in public.xml is in the apk under the id R.java gives it. */
	@Test
	public void shippedResourcesKeepTheirIds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String xml = new String(Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
		// Matches only entries whose attributes come in the order type, name, id.
		Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"").matcher(xml);
		int count = 0;
		while (m.find()) {
			// The id is parsed as a long and then cast, so any eight hex digits fit, including ids
			// of 0x80000000 and above.
			int id = (int) Long.parseLong(m.group(3), 16);
			// Finds the nested class of R, for example R$drawable for type drawable.
			Class<?> type = Class.forName(R.class.getName() + "$" + m.group(1));
			assertEquals(m.group(2), id, type.getField(m.group(2)).getInt(null));
			assertEquals("com.garvarel:" + m.group(1) + "/" + m.group(2), context.getResources().getResourceName(id));
			count++;
		}
		// Fails if the pattern found too few entries, which keeps the loop from passing on a file
		// it could not read.
		assertEquals(true, count > 100);
	}
}
