package com.elrozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's calls to ElrozoSDK, with Robolectric as Android running each
 * intent that the library starts through CloudService, posting to the stand-in capture service.
 * Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		CaptureServer server = new CaptureServer();
		System.setProperty("elrozo.url_template", server.template());
		Application app = RuntimeEnvironment.getApplication();

		// onStart comes first so a key stored by an earlier onStop is used.
		ElrozoSDK.onStart(app);
		ElrozoSDK.setup("example-key", app);
		ElrozoSDK.sendEvent("screen.open", "home");
		ElrozoSDK.setEvent("user.plan", "free");
		ElrozoSDK.tag(new String[] {"sports"});
		ElrozoSDK.tag(new String[] {"sports", "football", "league"});
		ElrozoSDK.purchaseEvent("purchase.book", "{\"sku\":\"b-42\",\"price\":9.5}");
		ElrozoSDK.counterEvent("level.done", 3);
		ElrozoSDK.dispatch();
		ElrozoSDK.onStop(app);

		// Android's part: each intent that the library started runs through CloudService.
		Intent intent;
		// Services run only after every call, so their intents queue up and are handled in start
		// order.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildIntentService(CloudService.class, intent).create().handleIntent();

		for (JSONObject batch : server.batches())
			System.out.println("batch: " + batch.toString(2));
		// Stopped after printing; batches() returns a copy, so the loop reads a fixed list.
		server.stop();
	}
}
