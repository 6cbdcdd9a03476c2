/*
 * Downloads a weather XML feed on a background thread and turns the first text found after a
 * <current> start tag into a signed Celsius string. The fetch, parse and formatting all run in
 * doInBackground and leave their outcome in resultStr. onPostExecute then hands that string to the
 * NotificationListener given to the constructor, on the main thread. Any failure in connecting,
 * parsing or number conversion delivers an empty string instead.
 */
package com.ut.my.weathernsuruutapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoadClass extends AsyncTask<Void, Void, Void> {

    final String LOG_TAG = "myLogs";
    /**
     * Written in doInBackground on the worker thread and read in onPostExecute on the main thread;
     * AsyncTask runs those two in that order.
     */
    String resultStr = "";
    private NotificationListener _listener;
    /**
     * Milliseconds, so 5 seconds, applied separately to connecting and to each read.
     */
    private final int TIMEOUT_VALUE = 5000;

    LoadClass(NotificationListener listener) {
        this._listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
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
            // A null encoding lets the parser work out the character encoding from the stream
            // itself.
            myParser.setInput(in, null);
            boolean stop;
            boolean isCur = false;
            stop = false;
            int event = myParser.getEventType();
            // the first text inside <current> is the temperature
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = myParser.getName();

                        if (name.equals("current")) {
                            isCur = true;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        if (isCur) {
                            resultStr = myParser.getText();
                            Log.d(LOG_TAG, "result = " + resultStr);
                            stop = true;
                        }
                        break;
                    default:
                        break;
                }
                event = myParser.next();
                // Forcing END_DOCUMENT ends the loop right after the first captured text, so the
                // rest of the document is never parsed.
                if (stop) event = XmlPullParser.END_DOCUMENT;
            }
            // Only positive values get a sign: "12.5" becomes "+12.5°C", "-3" stays "-3°C" and "0"
            // stays "0°C". Text that is not a number makes parseFloat throw, which the catch turns
            // into an empty result.
            if (Float.parseFloat(resultStr) > 0) resultStr = "+".concat(resultStr);
            resultStr = resultStr.concat("\u00B0C");
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception:" + e.getMessage());
            // WorkingService.setResult treats this empty string as a connection problem and keeps
            // the previous temperature.
            resultStr = "";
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

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        this._listener.setResult(resultStr);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
