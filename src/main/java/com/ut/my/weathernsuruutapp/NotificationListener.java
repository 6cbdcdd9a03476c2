/*
 * Callback that receives a finished fetch's display text, empty on failure.
 */
package com.ut.my.weathernsuruutapp;

public interface NotificationListener {
    void setResult(String notificationText);
}
