/*
 * Callback that LogicClass.setResult uses to report whether the last weather load failed.
 */
package com.ut.my.weathernsuruutapp.interfaces;

public interface UpdateActivity {
    void updateActivity(boolean isConnectingProblem);
}
