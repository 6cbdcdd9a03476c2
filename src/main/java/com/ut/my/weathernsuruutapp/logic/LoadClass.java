/*
 * Fetches the current temperature in the background and hands it to LogicClass. onPreExecute
 * records the start time and shows the loading notification. doInBackground downloads the XML and
 * parses it into mResultStr. onPostExecute then passes that string to LogicClass.setResult after a
 * delay, with an empty string standing for failure. mResultStr is the only data carried from the
 * worker thread to the main thread.
 */
package com.ut.my.weathernsuruutapp.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoadClass extends AsyncTask<Void, Void, Void>{
	final String LOG_TAG = "myLogs";
	private long mStartTime;
	private String mResultStr = "";
	private final int TIMEOUT_VALUE = 5000;
	private Context mContext;
	
	public LoadClass(Context _context) {
		super();
		mContext = _context;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        mStartTime = System.currentTimeMillis();
        LogicClass.getInstance(mContext).createNotification(1, false);
    }
 
    protected Void doInBackground(Void... params) {    	
        InputStream in = null;
        try {
        	String url_str = "http://weather.nsu.ru/weather.xml";
        	URL url = new URL(url_str);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(TIMEOUT_VALUE);
            conn.setReadTimeout(TIMEOUT_VALUE);
            
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myParser = xmlFactoryObject.newPullParser();
            
            in = conn.getInputStream();
            myParser.setInput(in, null);
            // Once a "current" start tag is seen, the next text event is taken as the reading and
            // the loop is forced to end.
            boolean isCurrent = false;
            
            boolean mustStop = false;
            int eventType = myParser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
				switch (myParser.getEventType()) {
				case XmlPullParser.START_TAG:
					if (myParser.getName().equals("current"))
						isCurrent = true;
					break;
				case XmlPullParser.TEXT:
					if(isCurrent){
						mResultStr = myParser.getText();
						Log.d(LOG_TAG, "result = "+mResultStr);
						mustStop = true;
					}
				default:
					break;
				}
				eventType = myParser.next();
				if (mustStop)
					eventType = XmlPullParser.END_DOCUMENT;
				
            }
            // Positive readings get a plus sign, so "3.5" becomes "+3.5°C", while zero and
            // negatives keep their own form. An empty or unparsable value throws here and ends in
            // the catch.
            if(Float.parseFloat(mResultStr) >0)
            	mResultStr = "+".concat(mResultStr);
            mResultStr = mResultStr.concat("°C"); 
			
			
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception:" + e.getMessage());
            // An empty result tells setResult that the load failed.
            mResultStr = "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
	}
	
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    	
    	// delay the result so that the loading state lasts about one second in total
    	long delta = 1000 - (System.currentTimeMillis() - mStartTime);
    	// Example: a 300 ms load gives a delta of 700, while a 1500 ms load gives -500, which is
    	// raised to 1 so the result is posted almost at once.
    	if(0 > delta)
			delta = 1;
    	if(1000 < delta)
			delta = 1000;
    	
    	// The Handler is built on the main thread, where onPostExecute runs, so setResult runs
    	// there too.
    	Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				LogicClass.getInstance(mContext).setResult(mResultStr);				
			}
		}, delta);
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    }
}
