/*
 * Queues events in an EventDatabase and posts them in batches from a background IntentService.
 * Message type 1 stores one event and then tries a send, type 2 forces a flush, and any other type
 * only retries. A send needs an active network; without one, setTimer schedules an AlarmReceiver
 * alarm 15 seconds out, which starts the service again with type 2. processQueue reads every
 * queued row into one JSON array, posts it under the last row's API key, and deletes the rows it
 * read only after a successful post. m_micro_timer feeds a three-digit suffix in each timestamp,
 * while the static m_items and m_timer_tries carry over between service instances.
 */
package com.elrozo;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudService extends IntentService{
	private static final String TAG = "ElrozoCloudService";
	/**
	 * Sent as "version" in every request body.
	 */
	private static final String ELROZO_SDK_VERSION =  "android.7";
    /**
     * Action of the debug broadcasts, which carry their text in "event_mesg" and go out only while
     * m_debug is set.
     */
    public static final String ELROZO_EVENT =
		  "com.elrozo.CloudService.action.EVENT";
	/**
	 * The %s is filled with the API key; a "elrozo.url_template" system property, when set,
	 * replaces this template.
	 */
	private static final String URL_TEMPLATE = "https://%s.capture.analytics.example/v1/event/";
	static final String ACTION = "com.elrozo.ALARM";
	private Context m_ctx;

	private EventDatabase m_db;
	/**
	 * Set by a type 2 intent so processQueue sends even a small queue; each pass that reaches the
	 * send step clears it.
	 */
	private boolean m_flush;
	/**
	 * processQueue sends without a flush only when the queue holds more rows than this: with 10,
	 * the 11th stored event triggers a send. It comes from the "sample_rate" extra and defaults to
	 * 10.
	 */
	private int m_minBucket;
	private static int m_items;
	private String m_URL;
	/**
	 * Runs from 0 to 999 and is reset to 0 after each pass that reaches the send step; it is per
	 * instance, so each new service instance starts again at 0.
	 */
	private int m_micro_timer;
	private static int m_timer_tries;
	private boolean m_debug;
	private int m_counter;
    public CloudService() {
		super(TAG);
        Log.d(TAG,"Contruct");
        m_ctx = this;
        m_db = new EventDatabase(m_ctx);
        m_flush = false;
        m_minBucket = 10;
        m_URL = null;
        m_micro_timer = 0;
        m_debug = false;
	}

    @Override
	protected void onHandleIntent(Intent intent) { 

		// An intent without "message_type" reads as 0 and takes the plain retry branch.
		int message_type = intent.getIntExtra("message_type", 0);
        if(message_type == 1) // event set
        {
        	final String api_key = intent.getStringExtra("api_key");
            final String browser_id = intent.getStringExtra("browser_id");
    		final String key = intent.getStringExtra ("event_key");
    		final String value = intent.getStringExtra ("event_value");	    		
        	final String type = intent.getStringExtra ("event_type");
        	final String slug = intent.getStringExtra ("property_slug");
        	m_debug = intent.getBooleanExtra("enable_debug", false);
        	m_minBucket = intent.getIntExtra("sample_rate", 10);
        	m_counter = intent.getIntExtra("counter",0);
        	sendEvent(api_key, browser_id, key, value, type, m_counter, slug);
        }
        else if(message_type == 2) // flush only
        {
        	m_debug = intent.getBooleanExtra("enable_debug", false);
        	m_flush = true;        	
        	try_processQueue();
        }
        else // timer process
        {
        	try_processQueue();
        }
        // Advancing after every intent gives the next event's timestamp a different suffix, even
        // within the same millisecond.
        inc_timer();
	}

	private void broadcast(String mesg)
	{
		if(m_debug)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ELROZO_EVENT);		
			broadcastIntent.putExtra("event_mesg", mesg);
			m_ctx.sendBroadcast(broadcastIntent);			
		}
	}
		
    private void inc_timer()
    {
    	m_micro_timer++;
    	// Wrapping at 999 keeps the suffix at exactly three digits.
    	if(m_micro_timer > 999)
    		m_micro_timer = 0;
    }
    
	private boolean haveNetwork() {

        ConnectivityManager cm = 
            (ConnectivityManager)m_ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE
            );
        
        NetworkInfo active = cm.getActiveNetworkInfo();
        // No active network counts as offline, as does a network that is still connecting.
        if (active == null) return false;
        return(active.isConnected());
    }

    private String getTimeStamp() {
    	// this is for isoformat().. 
    	// my_date.strftime('%Y-%m-%dT%H:%M:%S.%f')[:-3]+" %Z"  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'#'Z");
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String before = sdf.format(ts);
		String micros = String.format("%03d",m_micro_timer); // '#' is replaced with a three-digit sequence counter
		return before.replace("#", micros);
    } 
    
    private void sendEvent(String api_key,String browser_id,String key,String value,String type, int counter,String slug) {    			
    	// The event is stored before any send is tried, so it survives no network or a failed
    	// post.
    	remember(api_key,browser_id, key, value, getTimeStamp(),type,counter,slug);	
    	try_processQueue();
    }
    
    private void remember(String api_key,String browser_id, String key, String value, String timestamp, String type,int counter,String slug) {
		Log.d(TAG,"REMEMBER:"+key+" "+value);
	    m_items += 1;
    	m_db.insert(api_key,browser_id, key, value, timestamp,type,counter,slug);    	
    }

    /**
     * m_items counts events queued in this process, and with the try count outlives each service
     * instance that an alarm starts. Only while it is positive are up to five alarms set; an empty
     * queue resets the try count so later outages get five again.
     */
    private void setTimer()
    {
    	if(m_items > 0)
    	{
    		m_timer_tries += 1;
    		if(m_timer_tries < 6) // at most 5 retries, 15 seconds apart
    		{
	    		Calendar cal = Calendar.getInstance();
	    		Intent intent = new Intent(m_ctx, AlarmReceiver.class);
	    		// Each call builds the same PendingIntent with request code 0, and AlarmManager
	    		// replaces an alarm set with an equal PendingIntent, so repeated calls move one
	    		// alarm rather than stacking several.
	    		PendingIntent sender = PendingIntent.getBroadcast(m_ctx, 0, intent, 0);
	    		cal.add(Calendar.SECOND, 15);
	    		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    		// RTC_WAKEUP fires even while the device sleeps.
	    		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    		}
    	}
    	else
    	{
    		m_timer_tries = 0;
    	}
    }
    
    private void try_processQueue() {
    	if(!haveNetwork())
    	{
			Log.d(TAG,"SLEEPING");
			setTimer();
    		return;
    	}
        try {
			processQueue();
		} catch (JSONException e) {			
			e.printStackTrace();
		}  	   	
    }

    private void processQueue() throws JSONException {    	
    	Cursor c = m_db.getAllEvents();
    	// Example with m_minBucket 10: 10 rows wait for more, 11 rows are sent.
    	if(!m_flush && c.getCount() <= m_minBucket)
    	{
    		m_flush = false;
    		c.close();
    		m_db.closeLast();
    		return;
    	}
		c.moveToFirst ();
        JSONArray events = new JSONArray();
        // Only the last row's key is used for the whole batch. Without one (no rows, or events
        // queued before setup) nothing is sent and the rows stay.
        String api_key="";        
        ArrayList<Integer> delete_ids = new ArrayList<>();
        while (!c.isAfterLast())
        {
        	JSONObject obj = new JSONObject();        			        	
        	// Indices follow the select in getAllEvents: 0 id, 1 key, 2 value, 3 time, 4 API key,
        	// 5 browser id, 6 value type, 7 counter, 8 slug.
        	String colType = c.getString(6);
        	obj.put("name",c.getString(1));
        	// S keeps the value as text, T and O parse it as a JSON array or object, and N as an
        	// int; any other type leaves "value" out.
        	if("S".contentEquals(colType))
        	{ 
        		obj.put("value",c.getString(2));
        	}
        	else if("T".contentEquals(colType))
        	{ 
        		JSONArray a = new JSONArray(c.getString(2));        	
        		obj.put("value",a);
        	}
        	else if("O".contentEquals(colType))
        	{
        		JSONObject a = new JSONObject(c.getString(2));
        		obj.put("value",a);
        	}
        	else if("N".contentEquals(colType))
        	{
        		try {
            		int counter = Integer.parseInt(c.getString(2));
            		obj.put("value", counter);
        			}        		
        		catch(Exception e) {
        			// A non-numeric N value is sent as the string "null".
        			obj.put("value", "null");
        		}
        	}
			obj.put("timestamp", c.getString(3));
			api_key = c.getString(4);
			obj.put("browser_id",c.getString(5));
			obj.put("unique", c.getInt(7));
			String slug = c.getString(8);
			// The SDK stores an empty slug when federation is off, and an empty slug is left out
			// of the event.
			if(slug.length() > 0)
				obj.put("property_slug", slug);
			delete_ids.add(c.getInt(0));			
			events.put(obj);
			c.moveToNext ();
			m_items -= 1;
        }
        // m_items starts at 0 in each new process while stored rows remain, so reading those rows
        // can push it below zero; it is clamped here.
        if(m_items < 0)
        	m_items = 0;
        // Rows leave the queue only once the post succeeded; a failed one keeps them for the next pass.
        if(api_key != null && api_key.length() > 0 && transmitEvents(api_key,events))
        	m_db.delete_batch(delete_ids);     	
        // These resets run whether or not the post succeeded.
        m_micro_timer = 0;
        m_timer_tries = 0;
    	m_flush = false;
    	c.close();
    	m_db.closeLast();
    } 
       
    private boolean transmitEvents(String api_key,JSONArray events)
    {
      try {
		JSONObject request = buildRequest(api_key,events);
		Log.d(TAG,request.toString());	
		// Built once per instance, from the first batch's API key, then reused.
		if(m_URL == null)   			
			m_URL = String.format(System.getProperty("elrozo.url_template", URL_TEMPLATE), api_key);
    	broadcast("SENDING:"+request);
        // Success means the reply parsed as a JSON object.
        return sendHttpPost(m_URL, request) != null;
      } catch (JSONException e) {			
  			SafeLog(TAG,e.getMessage());
  			broadcast("ERROR:"+e.getMessage());
  		}  
      return false;
    }

        
    private JSONObject buildRequest(String api_key,JSONArray events) throws JSONException
    {
      	JSONObject request = new JSONObject();
      	request.put("api_key", api_key);
      	request.put("events",events);
      	// Advancing first gives transmit_time a suffix different from that of the last stored
      	// event.
      	inc_timer();
      	request.put("transmit_time", getTimeStamp());
      	request.put("version",ELROZO_SDK_VERSION);
      	return request;    	
    }
    
	private String format(long t)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
		Timestamp ts = new Timestamp(t);
		return sdf.format(ts);
	}
	
    /**
     * Log.e gets a fixed text whenever the exception carries no message.
     */
    private void SafeLog(String t,String mesg) {
      if(mesg != null)
	    Log.e(t,mesg);
      else
        Log.e(t,"expection no message");
    }
    
    /**
     * Any exception, including a reply that is not a JSON object, makes this return null.
     */
    public JSONObject sendHttpPost(String url,JSONObject jsonObjSend) {
    	try {
    		HttpRequest http = new HttpRequest();    	
    		String response = http.sendJSONPost(url, jsonObjSend);
	      	return new JSONObject(response);
        } catch (Exception e) {
    		SafeLog(TAG,e.getMessage());       	
        }
        return null;
    }
}
