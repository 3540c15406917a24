/*
 * Serializable holder for one alarm record: its position, text, id, time, type, the car it
 * concerns and whether it was sent. It only stores values; there is no checking or conversion.
 */
package com.elterix.geolocsol.beans;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Alert implements Serializable {

    /**
     * Latitude and Longitude are kept as strings here, unlike the doubles in Car, so callers must
     * parse them before doing any maths.
     */
    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public String getAlarm_body() {
        return alarm_body;
    }

    public void setAlarm_body(String alarm_body) {
        this.alarm_body = alarm_body;
    }

    public int getAlarm_id() {
        return alarm_id;
    }

    public void setAlarm_id(int alarm_id) {
        this.alarm_id = alarm_id;
    }

    public long getAlarm_time() {
        return alarm_time;
    }

    public void setAlarm_time(long alarm_time) {
        this.alarm_time = alarm_time;
    }

    public int getAlarm_type() {
        return alarm_type;
    }

    public void setAlarm_type(int alarm_type) {
        this.alarm_type = alarm_type;
    }

    public int getCar_id() {
        return car_id;
    }

    public void setCar_id(int car_id) {
        this.car_id = car_id;
    }

    public String getMessage_body() {
        return message_body;
    }

    public void setMessage_body(String message_body) {
        this.message_body = message_body;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getTracker_type() {
        return tracker_type;
    }

    public void setTracker_type(String tracker_type) {
        this.tracker_type = tracker_type;
    }

    public String getCar_name() {
        return car_name;
    }

    public void setCar_name(String car_name) {
        this.car_name = car_name;
    }

    @Expose
    private String Latitude;
    @Expose
    private String Longitude;
    @Expose
    private String alarm_body;
    @Expose
    private int alarm_id;
    @Expose
    private long alarm_time;
    @Expose
    private int alarm_type;
    @Expose
    private int car_id;
    @Expose
    private String message_body;
    @Expose
    private boolean sent;
    @Expose
    private String tracker_type;
    @Expose
    private String car_name;

}
