/*
 * Static entry points for an app: every public call goes through one lazily created instance that
 * holds the API key, context, device id and settings, and turns each event into an Intent for
 * CloudService. setup or onStart must run first so that m_ctx, which sendEvent_, dispatch_ and the
 * preference helpers read, is set. onStart and onStop reload and persist the key in
 * SharedPreferences. setEvent sends only when the value differs from the one last remembered under
 * that name, while sendEvent, tag, purchaseEvent and counterEvent send on every call.
 */
package com.elrozo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElrozoSDK {
    private static final String PREF_UNIQUE_ID = "ELROZO_UNIQ_ID";
	private static final String PREF_LAST_KEY = "ELROZO_LAST_KEY";
	private static final String TAG = "com.elrozo.api.API";
	public static final String VERSION_2 = "3.0.3";	
	String        m_api_key;
	String        m_client_id;
	Context       m_ctx;
	String        m_browser_id;
	JSONObject    m_configJSON;
	private boolean m_debug;
	/**
	 * Passed to CloudService as "sample_rate", where it becomes the batch threshold.
	 */
	private int m_sample_rate=10;
	/**
	 * Starts at 0 in each process and goes up by one per event; CloudService stores it and sends
	 * it as "unique".
	 */
	private int m_counter=0;
	private boolean m_isFederated;
	private String m_property_slug;
	private static ElrozoSDK _instance = null;
	
	
	private static ElrozoSDK instance() {
		if (_instance == null) {
			_instance = new ElrozoSDK();
		}
		return _instance;
	}
	
	public static void onStart(Context ctx) {
		ElrozoSDK api = instance();
		api.load(ctx);
	}
	
	public static void onStop(Context ctx) {
		ElrozoSDK api = instance();
		api.save(ctx);	
	}
	
	public static void setup(String api_key, Context ctx) {
		// Keys shorter than 3 or longer than 50 characters are ignored without notice.
		if(api_key == null || api_key.length() < 3 || api_key.length() > 50)
		{
			return;
		}
		ElrozoSDK api=instance();
		api.m_api_key = api_key;
		api.m_ctx = ctx;		
		// The key is saved first so later starts can load it. The device events and the daily
		// event are then queued, and dispatch_ forces a flush of everything.
		api.save(ctx);		
		api.dumpSysStats();
		api.loadConfig();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String eventValue = sdf.format(ts);
		// The value is the day's date, so on a second setup the same day remember finds it
		// unchanged and no event is sent.
		api.setEvent_("daily.unique", eventValue);
	    api.dispatch_();	    
	}
	

	public static void sendEvent(String key, String value)
	{
		if(isInValid(key))
			return;
		ElrozoSDK api = instance();
		api.sendEvent_(key,value,"S");
	}
	
	/**
	 * The id replaces the stored or generated one for later events in this process only; it is not
	 * written to preferences.
	 */
	public static void setCFUUID(String s) {
		ElrozoSDK api = instance();
		if(isInValid(s))
			return;
		api.setID_(s);
	}
	
	private synchronized void setID_(String s) {	
		m_browser_id = s;
	}
	
	private void setEvent_(String eventName, String eventValue) {
		// Sends through the public sendEvent, so a changed value always goes out as type S.
		if (remember(eventName, eventValue)) {
			sendEvent(eventName, eventValue);
		}
	}
	
	private static boolean isInValid(String key)
	{
		// Null, empty or longer than 255 characters.
		if(key == null || key.contentEquals("") || key.length() > 255)
			return true;
		return false;
	}
	
	public static void setEvent(String eventName, String eventValue) {
		if(isInValid(eventName))
			return;
		ElrozoSDK api = instance();
		api.setEvent_(eventName, eventValue);
	
	}

	
	/**
	 * One tag is sent as a plain action.tag; any other count, including zero, becomes a JSON array
	 * text such as ["a","b"] under action.tag_hierarchy.
	 */
	public static void tag(String [] strings) {
		ElrozoSDK api = instance();
		JSONArray a = new JSONArray();
		if(strings.length == 1)
		{
			api.sendEvent_("action.tag",strings[0],"S");
			return;
		}
		for(int i=0; i<strings.length; i++)
			a.put(strings[i]);		
		api.sendEvent_("action.tag_hierarchy",a.toString(),"T");
	}
	

	private void dumpSysStats()
	{
		// Going through setEvent means each device value is queued only when it changed since it
		// was last stored.
		setEvent("device.os_name", "Android");
		setEvent("device.type", Build.MODEL);
		Log.d(TAG,Build.MODEL);
		setEvent("device.os", Build.VERSION.RELEASE);
		Log.d(TAG,Build.VERSION.RELEASE);
		setEvent("device.DISPLAY", Build.DISPLAY);
		Log.d(TAG,Build.DISPLAY);
		setEvent("device.CPU_API", Build.CPU_ABI);
		Log.d(TAG,Build.CPU_ABI);
	}
	
	public static void purchaseEvent(String item,String eventJSONString) {
		// sent as an object event if the value parses as JSON, otherwise as a string
		ElrozoSDK api = instance();
		try {
			new JSONObject(eventJSONString);
			api.sendEvent_(item,eventJSONString,"O");			
		} catch (Exception e) {			
			api.sendEvent_(item,eventJSONString,"S");
		}		
	}
	
	/**
	 * Example: name "coins" with 5 becomes {"item":"coins","count":5}, sent as an O event.
	 */
	public static void counterEvent(String name, int eventValue) {		
		try {
			ElrozoSDK api = instance();
			JSONObject obj = new JSONObject();
			obj.put("item",name);
			obj.put("count",eventValue);
			api.sendEvent_("action.counter",obj.toString(),"O");
		} catch (JSONException e) {
			e.printStackTrace();
		}				
	}

	public static void setSampleRate(int rate)
	{
		ElrozoSDK api = instance();
		api.setSampleRate_(rate);
	}
	
	public static void setFederated(boolean val)
	{
		ElrozoSDK api = instance();
		api.setFederated_(val);
	}
	
	private void setFederated_(boolean val)
	{
		m_isFederated = val;
	}
	
	public static void setPropertySlug(String val)
	{
		ElrozoSDK api = instance();
		api.setPropertySlug_(val);
	}
	
	private void setPropertySlug_(String val)
	{
		m_property_slug = val;
	}
	
	public static void dispatch()
	{
		ElrozoSDK api = instance();
		api.dispatch_();
	}
	
	public static void setDebug(boolean v)
	{
		ElrozoSDK api = instance();
		api.setDebug_(v);
	}	
	// SETTERS
	private void setSampleRate_(int rate) {
		m_sample_rate = rate;
		
	}
		
	
	/**
	 * The preferences file named PREF_UNIQUE_ID also holds the id under that same key, so a UUID
	 * is generated once and reused after restarts.
	 */
	private synchronized String id(Context c) {
		if(m_browser_id == null)
		{
			SharedPreferences sp = c.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			m_browser_id = sp.getString(PREF_UNIQUE_ID, null);
			if (m_browser_id == null) {
				m_browser_id = UUID.randomUUID().toString();
				SharedPreferences.Editor e = sp.edit();
				e.putString(PREF_UNIQUE_ID, m_browser_id);
				e.commit();				
			}
		}
		return m_browser_id;
	}
	
	
	    private synchronized void put_key(Context c, String key) {
    	SharedPreferences sp = c.getSharedPreferences(PREF_UNIQUE_ID, 
    			Context.MODE_PRIVATE);
    	SharedPreferences.Editor e = sp.edit();
    	e.putString(PREF_UNIQUE_ID,key);
    	e.commit();    	
    }   
    
	private synchronized String pref_get(String key) {
    	SharedPreferences sp = m_ctx.getSharedPreferences(PREF_UNIQUE_ID, 
    			Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

    /**
     * Returns true only for a first value or a case-insensitive change: "abc" after "ABC" writes
     * nothing and returns false.
     */
    private synchronized boolean remember(String key, String value) {
    	SharedPreferences sp = m_ctx.getSharedPreferences(PREF_UNIQUE_ID, 
    				Context.MODE_PRIVATE);
		String val = sp.getString(key, null);
		boolean changed = false;
		if(val == null) {
			SharedPreferences.Editor e = sp.edit();
			e.putString(key, value);
			e.commit();
			changed = true;
		}
		else if(!value.equalsIgnoreCase(val)) {
			SharedPreferences.Editor e = sp.edit();
			e.putString(key, value);
			e.commit();
			changed = true;
		}
    	return changed;
    }
    
    private void setDebug_(boolean v) {
    	m_debug = v;
    }
    
    private void dispatch_() {
    	Intent intent = new Intent(m_ctx, CloudService.class);
		// Type 2 makes CloudService flush the queue whatever its size.
		intent.putExtra("message_type", 2);
    	intent.putExtra("enable_debug", m_debug);
		m_ctx.startService(intent);    	
    }
       
    private void sendEvent_(String key,String value,String type) {
		if(isInValid(key))
			return;    	
    	Intent intent = new Intent(m_ctx, CloudService.class);

    	intent.putExtra ("api_key", m_api_key);
    	intent.putExtra ("browser_id",id(m_ctx));
    	intent.putExtra ("event_key", key);
    	intent.putExtra ("event_value", value);
    	intent.putExtra("message_type",1);
    	intent.putExtra("event_type",type);
    	intent.putExtra("enable_debug", m_debug);
    	intent.putExtra("sample_rate", m_sample_rate);
    	intent.putExtra("counter",m_counter++);
    	// The slug goes out only while federation is on, otherwise an empty string, which
    	// CloudService leaves out of the event.
    	if(m_isFederated)
    		intent.putExtra("property_slug", m_property_slug==null?"":m_property_slug);
    	else
    		intent.putExtra("property_slug", "");
		m_ctx.startService(intent);    		
	}


	/**
	 * The first context kept stays in place; a missing key is read back from "_ELROZO_KEY_".
	 */
	private void load(Context ctx) {
		if(m_ctx == null)
			m_ctx = ctx;
		if(m_api_key == null || m_api_key == "")
			m_api_key = pref_get("_ELROZO_KEY_");			
	}
	
	private void save(Context ctx) {
		if(m_ctx == null)
			m_ctx = ctx;
		// remember writes only when the key differs from the stored one.
		if(m_api_key != null)
			remember("_ELROZO_KEY_",m_api_key);
	}
	
	private void loadConfig() {		
		if(m_configJSON == null)
		{
	    	SharedPreferences sp = m_ctx.getSharedPreferences(PREF_UNIQUE_ID, 
	    			Context.MODE_PRIVATE);
			sp.getString("ELROZO_JSON_CONFIG", null);
		}
	}

}
