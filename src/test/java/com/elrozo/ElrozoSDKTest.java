/*
 * Drives the library end to end under Robolectric. Each test makes ElrozoSDK's static calls, then
 * runServices hands every service intent the app started to CloudService, which posts batches to a
 * CaptureServer on 127.0.0.1. start points the elrozo.url_template property at that server and
 * calls newProcess, so each test begins as a fresh launch. Assertions read back only what the
 * server accepted, through posted, postedNames and last, which flatten its batches into one event
 * list in arrival order.
 */
package com.elrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The library as an app uses it: calls to ElrozoSDK, with Robolectric as Android
 * running each started intent through CloudService, posting to the stand-in capture service.
 */
@RunWith(RobolectricTestRunner.class)
public class ElrozoSDKTest {
	/**
	 * Eight characters, inside the range that keyOutsideThreeToFiftyCharactersStartsNothing probes
	 * from both sides.
	 */
	private static final String KEY = "test-key";
	/**
	 * A new server per test, bound to port 0, so the OS picks a free port and the template differs
	 * on each run.
	 */
	private CaptureServer m_server;
	private Application m_app;

	@Before
	public void start() throws Exception {
		m_server = new CaptureServer();
		// Must be set before the first post; batchIsPostedOnceAndLeavesTheQueue repoints it at a
		// dead server and then back here.
		System.setProperty("elrozo.url_template", m_server.template());
		m_app = RuntimeEnvironment.getApplication();
		newProcess();
	}

	@After
	public void stop() {
		// stop(0) closes the listener at once, so a later post fails to connect.
		m_server.stop();
	}

	/** A new launch of the app: ElrozoSDK's instance and CloudService's counts are gone, what they stored stays. */
	private static void newProcess() throws Exception {
		// Both fields are set through an Integer box, so they must be int or Integer statics or
		// set throws.
		Field f = ElrozoSDK.class.getDeclaredField("_instance");
		f.setAccessible(true);
		f.set(null, null);
		for (String name : new String[] {"m_items", "m_timer_tries"}) {
			f = CloudService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, 0);
		}
	}

	/** Android's part: each intent the library started runs through CloudService. */
	private void runServices() {
		Intent intent;
		// getNextStartedService removes the intent it returns, and the loop reads again after each
		// run, so intents started while one is handled are drained too.
		while ((intent = shadowOf(m_app).getNextStartedService()) != null)
			Robolectric.buildIntentService(CloudService.class, intent).create().handleIntent();
	}

	private void setupAndPost() {
		ElrozoSDK.setup(KEY, m_app);
		runServices();
	}

	/** Every event the stand-in accepted, batch after batch. */
	private List<JSONObject> posted() throws Exception {
		// Keeps batch order and event order within each batch, so index 0 is the first event the
		// server ever accepted.
		List<JSONObject> events = new ArrayList<>();
		for (JSONObject batch : m_server.batches()) {
			JSONArray a = batch.getJSONArray("events");
			for (int i = 0; i < a.length(); i++)
				events.add(a.getJSONObject(i));
		}
		return events;
	}

	private List<String> postedNames() throws Exception {
		List<String> names = new ArrayList<>();
		for (JSONObject e : posted())
			names.add(e.getString("name"));
		return names;
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing has been posted yet.
	 */
	private JSONObject last() throws Exception {
		List<JSONObject> events = posted();
		return events.get(events.size() - 1);
	}

	private void setNetwork(boolean up) {
		ConnectivityManager cm = m_app.getSystemService(ConnectivityManager.class);
		// A null active network is how the tests model being offline.
		shadowOf(cm).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	@Test
	public void setupSendsDeviceFactsAndDailyUniqueOnce() throws Exception {
		setupAndPost();
		assertEquals(1, m_server.batches().size());
		assertEquals(Arrays.asList("device.os_name", "device.type", "device.os", "device.DISPLAY",
				"device.CPU_API", "daily.unique"), postedNames());
		assertEquals("Android", posted().get(0).getString("value"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), last().getString("value"));

		// the same day again: nothing new to send
		setupAndPost();
		// The batch count stays at 1, so the second setup on the same day posted no new batch.
		assertEquals(1, m_server.batches().size());
	}

	@Test
	public void keyOutsideThreeToFiftyCharactersStartsNothing() {
		// "ab" is 2 characters and the other key is 51, one past the limit; neither call may start
		// a service.
		ElrozoSDK.setup("ab", m_app);
		char[] longKey = new char[51];
		Arrays.fill(longKey, 'k');
		ElrozoSDK.setup(new String(longKey), m_app);
		assertNull(shadowOf(m_app).getNextStartedService());
	}

	@Test
	public void keyStoredOnStopIsUsedAfterOnStartInANewProcess() throws Exception {
		// the first launch has no stored key: what is queued before setup waits for it
		ElrozoSDK.onStart(m_app);
		ElrozoSDK.sendEvent("before.setup", "1");
		ElrozoSDK.dispatch();
		runServices();
		// With no key yet, dispatch leaves the event queued and nothing reaches the server.
		assertEquals(0, m_server.batches().size());
		setupAndPost();
		assertEquals("before.setup", posted().get(0).getString("name"));
		// onStop stores the key; after newProcess only onStart runs, so the api_key in batch 2
		// must come from storage.
		ElrozoSDK.onStop(m_app);
		newProcess();
		ElrozoSDK.onStart(m_app);
		ElrozoSDK.sendEvent("after.restart", "yes");
		ElrozoSDK.dispatch();
		runServices();
		assertEquals(2, m_server.batches().size());
		assertEquals(KEY, m_server.batches().get(1).getString("api_key"));
		assertEquals("after.restart", last().getString("name"));
	}

	@Test
	public void eventsGoWithTheirTypes() throws Exception {
		setupAndPost();
		int before = posted().size();
		ElrozoSDK.sendEvent("screen", "home");
		ElrozoSDK.sendEvent("", "dropped");
		char[] longName = new char[256];
		Arrays.fill(longName, 'n');
		ElrozoSDK.sendEvent(new String(longName), "dropped");
		ElrozoSDK.setEvent("plan", "Free");
		ElrozoSDK.setEvent("plan", "FREE");
		ElrozoSDK.tag(new String[] {"one"});
		ElrozoSDK.tag(new String[] {"a", "b"});
		ElrozoSDK.purchaseEvent("buy", "{\"sku\":\"x1\"}");
		ElrozoSDK.purchaseEvent("gift", "not json");
		ElrozoSDK.counterEvent("level", 4);
		ElrozoSDK.dispatch();
		runServices();

		List<JSONObject> events = posted();
		events = events.subList(before, events.size());
		// Nine calls but seven events: the empty name, the 256-character name and the second
		// setEvent for plan send nothing.
		assertEquals(7, events.size());
		assertEquals("screen", events.get(0).getString("name"));
		assertEquals("home", events.get(0).get("value"));
		assertEquals("plan", events.get(1).getString("name"));
		assertEquals("Free", events.get(1).get("value"));
		assertEquals("action.tag", events.get(2).getString("name"));
		assertEquals("one", events.get(2).get("value"));
		assertEquals("action.tag_hierarchy", events.get(3).getString("name"));
		assertEquals("[\"a\",\"b\"]", events.get(3).getJSONArray("value").toString());
		// A purchase value that parses as JSON arrives as an object, while "not json" arrives as
		// the plain string.
		assertEquals("x1", events.get(4).getJSONObject("value").getString("sku"));
		assertEquals("gift", events.get(5).getString("name"));
		assertEquals("not json", events.get(5).get("value"));
		assertEquals("action.counter", events.get(6).getString("name"));
		JSONObject counter = events.get(6).getJSONObject("value");
		assertEquals("level", counter.getString("item"));
		assertEquals(4, counter.getInt("count"));
	}

	@Test
	public void queueIsPostedOnceItHoldsMoreThanTheSampleRate() throws Exception {
		setupAndPost();
		// With rate 2, two queued events stay put; the third makes 3 > 2 and posts all three at
		// once.
		ElrozoSDK.setSampleRate(2);
		ElrozoSDK.sendEvent("e1", "1");
		ElrozoSDK.sendEvent("e2", "2");
		runServices();
		assertEquals(1, m_server.batches().size());

		ElrozoSDK.sendEvent("e3", "3");
		runServices();
		assertEquals(2, m_server.batches().size());
		assertEquals(3, m_server.batches().get(1).getJSONArray("events").length());

		ElrozoSDK.sendEvent("e4", "4");
		ElrozoSDK.dispatch();
		runServices();
		assertEquals(3, m_server.batches().size());
		// e4 alone is under the rate, so only dispatch posts it.
		assertEquals("e4", last().getString("name"));
	}

	@Test
	public void propertySlugOnlyWhenFederated() throws Exception {
		setupAndPost();
		ElrozoSDK.setFederated(true);
		ElrozoSDK.setPropertySlug("shop");
		ElrozoSDK.sendEvent("federated", "1");
		ElrozoSDK.setFederated(false);
		ElrozoSDK.sendEvent("plain", "1");
		ElrozoSDK.dispatch();
		runServices();
		List<JSONObject> events = posted();
		// The second-to-last event was sent while federated and carries the slug; events from
		// setup and after setFederated(false) don't.
		assertEquals("shop", events.get(events.size() - 2).getString("property_slug"));
		assertFalse(last().has("property_slug"));
		assertFalse(events.get(0).has("property_slug"));
	}

	@Test
	public void browserIdIsKeptAcrossLaunchesUntilReplaced() throws Exception {
		setupAndPost();
		String id = last().getString("browser_id");
		newProcess();
		ElrozoSDK.onStart(m_app);
		ElrozoSDK.sendEvent("again", "1");
		ElrozoSDK.setCFUUID("custom-id");
		ElrozoSDK.sendEvent("replaced", "1");
		ElrozoSDK.dispatch();
		runServices();
		List<JSONObject> events = posted();
		// The id from the first launch survives newProcess and holds until setCFUUID replaces it.
		assertEquals(id, events.get(events.size() - 2).getString("browser_id"));
		assertEquals("custom-id", last().getString("browser_id"));
	}

	@Test
	public void offlineEventsStayQueuedAndAnAlarmFlushesThemWhenTheNetworkIsBack() throws Exception {
		setupAndPost();
		setNetwork(false);
		ElrozoSDK.sendEvent("offline", "1");
		ElrozoSDK.dispatch();
		// Taken just before the services run, so the alarm is expected about 15000 ms later, with
		// 5000 ms of slack either way.
		long now = System.currentTimeMillis();
		runServices();
		assertEquals(1, m_server.batches().size());

		AlarmManager am = m_app.getSystemService(AlarmManager.class);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 15000) < 5000);

		setNetwork(true);
		shadowOf(am).fireAlarm(alarm);
		// Idling the main looper delivers what the fired alarm started, so runServices finds the
		// flush intent.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		assertEquals(2, m_server.batches().size());
		assertEquals("offline", last().getString("name"));
	}

	@Test
	public void oneOutageSetsAtMostFiveAlarms() {
		ElrozoSDK.setup(KEY, m_app);
		setNetwork(false);
		AlarmManager am = m_app.getSystemService(AlarmManager.class);
		CloudService service = null;
		int alarms = 0;
		Intent intent;
		while ((intent = shadowOf(m_app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildIntentService(CloudService.class, intent).create().get();
			service.onHandleIntent(intent);
			// getNextScheduledAlarm removes the alarm it returns, so each count is a newly set
			// alarm; the loop ends once no further intent is started.
			if (shadowOf(am).getNextScheduledAlarm() != null)
				alarms++;
		}
		assertEquals(5, alarms);
	}

	@Test
	public void debugBroadcastsTheRequestBeingSent() throws Exception {
		ElrozoSDK.setDebug(true);
		setupAndPost();
		List<Intent> sent = shadowOf(m_app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(CloudService.ELROZO_EVENT, sent.get(0).getAction());
		String mesg = sent.get(0).getStringExtra("event_mesg");
		assertTrue(mesg.startsWith("SENDING:"));
		// The broadcast text after "SENDING:" must match, as JSON, the batch the server accepted.
		assertEquals(m_server.batches().get(0).toString(),
				new JSONObject(mesg.substring("SENDING:".length())).toString());
	}

	@Test
	public void batchIsPostedOnceAndLeavesTheQueue() throws Exception {
		setupAndPost();
		JSONObject batch = m_server.batches().get(0);
		assertEquals(KEY, batch.getString("api_key"));
		// Each batch carries the key, "android.7" as the version and a transmit_time, and every
		// event has these five fields.
		assertEquals("android.7", batch.getString("version"));
		assertTrue(batch.has("transmit_time"));
		JSONObject event = batch.getJSONArray("events").getJSONObject(0);
		for (String field : new String[] {"name", "value", "timestamp", "browser_id", "unique"})
			assertTrue(field, event.has(field));

		ElrozoSDK.dispatch();
		runServices();
		// After the first post the queue is empty, so this dispatch adds no batch.
		assertEquals(1, m_server.batches().size());

		// a post that fails keeps its rows for the next pass
		CaptureServer down = new CaptureServer();
		System.setProperty("elrozo.url_template", down.template());
		// The dead server refuses the connection, so the post throws and the kept rows stay
		// queued.
		down.stop();
		ElrozoSDK.sendEvent("kept", "1");
		ElrozoSDK.dispatch();
		runServices();
		System.setProperty("elrozo.url_template", m_server.template());
		ElrozoSDK.dispatch();
		runServices();
		assertEquals(2, m_server.batches().size());
		// Back on the live server, the next dispatch posts the kept event as the second batch.
		assertEquals("kept", last().getString("name"));
	}
}
