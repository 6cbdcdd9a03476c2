/*
 * Main screen showing the last temperature and a connection-problem note, a switch for automatic
 * updates, a seek bar for the update interval and pull-to-refresh. It reads and writes all
 * settings through LogicClass and does no fetching itself. WorkingService pushes results in
 * through the static getInstance() and isActive, which the lifecycle methods keep current. The
 * nested receiver handles the notification's button by asking for a refresh.
 */
package com.ut.my.weathernsuruutapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ut.my.weathernsuruutapp.R;
import com.ut.my.weathernsuruutapp.interfaces.UpdateActivity;
import com.ut.my.weathernsuruutapp.logic.LogicClass;

public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener, SwipeRefreshLayout.OnRefreshListener, UpdateActivity {

    final String LOG_TAG = "myLogs";
    /**
     * The seek bar's progress is offset by this minimum: its range 0..210 maps to 30..240 minutes,
     * so progress 60 means 90 minutes.
     */
    private final int minSeekBarValue = 30;
    private final int maxSeekBarValue = 240;
    /**
     * Set in onCreate and cleared in onDestroy; WorkingService reaches the visible screen through
     * it.
     */
    static MainActivity _this = null;
    /**
     * True between onStart and onStop; WorkingService checks it before calling setText.
     */
    public static boolean isActive = false;
    private boolean isTurnOn;
    private Switch mSwitch;
    private TextView mTextValue;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Static, so the last connection-problem state survives activity recreation and is shown again
     * by onCreate.
     */
    private static boolean isConnectProblem = false;

    public static MainActivity getInstance() {
        return _this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(LOG_TAG, "onCreate");
        _this = this;
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        SeekBar seekbar = findViewById(R.id.btnLinearLayout);
        seekbar.setMax(maxSeekBarValue - minSeekBarValue);
        // The listener is attached only after this, so this initial value does not update the
        // label.
        seekbar.setProgress(minSeekBarValue);
        seekbar.setOnSeekBarChangeListener(this);

        mTextValue = findViewById(R.id.textView4);
        // The label starts from the stored interval, not from the seek bar position.
        mTextValue.setText(String.valueOf(LogicClass.getInstance(this).getDeltaCurValue()) + getString(R.string.minutes));
        mSwitch = findViewById(R.id.switchLinear);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Programmatic setChecked calls land here too; setIsTurnOn ignores values that did
                // not change.
                LogicClass.getInstance(_this).setIsTurnOn(isChecked);

            }
        });
        mSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // keep the swipe-to-refresh from grabbing the switch gesture
                swipeLayout.setEnabled(false);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        swipeLayout.setEnabled(true);
                        break;
                }
                // Returning false leaves the touch for the switch to handle normally.
                return false;
            }
        });
        // On a fresh start the switch and seek bar are loaded from LogicClass; after recreation
        // the views keep their own saved state and only the texts are set.
        if (savedInstanceState == null) {
            setText(LogicClass.getInstance(this).getTemperatureValue(), isConnectProblem);
            mSwitch.setChecked(LogicClass.getInstance(this).getIsTurnOn());
            // Stored minutes minus the offset: 90 minutes gives progress 60, and the listener then
            // refreshes the label.
            seekbar.setProgress(LogicClass.getInstance(this).getDeltaCurValue() - minSeekBarValue);
        } else {
            setText(LogicClass.getInstance(this).getTemperatureValue(), isConnectProblem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        LogicClass.getInstance(this).setActivityDelegate(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
        LogicClass.getInstance(this).setActivityDelegate(null);
    }

    @Override
    public void onDestroy() {
        // After this, getInstance() returns null until the next onCreate.
        _this = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // This menu item only shows a help dialog; it does not trigger an update.
        if (id == R.id.button_update) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.action_settings))
                    .setMessage(getString(R.string.helpText))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.ok_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void setText(String weatherText, boolean _isConnectProblem) {
        TextView tvResult1 = findViewById(R.id.textView);
        tvResult1.setText(weatherText);
        // Remembered statically so onCreate can show the same note after recreation.
        isConnectProblem = _isConnectProblem;
        TextView connectProblemTextView = findViewById(R.id.View3);
        if (_isConnectProblem) {
            connectProblemTextView.setText(getString(R.string.ConnectingProblem));
        } else {
            connectProblemTextView.setText("");
        }
        // Stops the pull-to-refresh spinner once a result has arrived.
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void updateActivity(boolean isConnectingProblem) {
        setText(LogicClass.getInstance(this).getTemperatureValue(), isConnectingProblem);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates only the label while dragging; the value is saved in onStopTrackingTouch.
        mTextValue.setText(String.valueOf(seekBar.getProgress() + minSeekBarValue) + getString(R.string.minutes));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        swipeLayout.setEnabled(false);
        seekBar.getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        swipeLayout.setEnabled(true);
        final int curValue = seekBar.getProgress() + minSeekBarValue;
        // Persisting only on release writes the interval once per drag instead of on every step.
        LogicClass.getInstance(this).setDeltaTime(curValue);
        mTextValue.setText(String.valueOf(curValue) + getString(R.string.minutes));
    }

    @Override
    public void onRefresh() {
        if (!LogicClass.getInstance(this).getIsTurnOn()) {
            // Checking the switch runs its listener, which turns updates on and broadcasts a
            // service start.
            mSwitch.setChecked(true);
        } else {
            LogicClass.getInstance(this).startService();
        }

        // The spinner is turned off after 3000 ms even if no result has arrived by then.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeLayout.setRefreshing(false);
            }
        }, 3000);
    }

    /**
     * Receives taps on the notification's button and sends the same start broadcast as
     * LogicClass.turnOnService, but only when no fetch is already open.
     */
    public static class notificationButtonListener extends BroadcastReceiver {
        final String LOG_TAG = "myLogs";
        @Override
        public void onReceive(Context context, Intent intent1) {
            Log.d(LOG_TAG, "notificationButtonListener onReceive");
            if (!LogicClass.getInstance(context).getIsConnectionOpen()) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(LogicClass.ACTION_A);
                context.sendBroadcast(serviceIntent);
            }
        }
    }
}
