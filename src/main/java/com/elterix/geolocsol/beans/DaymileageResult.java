/*
 * Holds one day's mileage figures for a car: the date string, start and end values, the distance
 * and the run time. Unlike Alert and Car it is not Serializable, so it cannot be passed through a
 * Bundle as a Serializable.
 */
package com.elterix.geolocsol.beans;

import com.google.gson.annotations.Expose;

public class DaymileageResult {

    public int getCar_id() {
        return car_id;
    }

    public void setCar_id(int car_id) {
        this.car_id = car_id;
    }

    public String getCar_name() {
        return car_name;
    }

    public void setCar_name(String car_name) {
        this.car_name = car_name;
    }

    public String getMileage_date() {
        return mileage_date;
    }

    public void setMileage_date(String mileage_date) {
        this.mileage_date = mileage_date;
    }

    public long getMileage_end() {
        return mileage_end;
    }

    public void setMileage_end(long mileage_end) {
        this.mileage_end = mileage_end;
    }

    public long getMileage_mile() {
        return mileage_mile;
    }

    public void setMileage_mile(long mileage_mile) {
        this.mileage_mile = mileage_mile;
    }

    public long getMileage_run_time() {
        return mileage_run_time;
    }

    public void setMileage_run_time(long mileage_run_time) {
        this.mileage_run_time = mileage_run_time;
    }

    public long getMileage_start() {
        return mileage_start;
    }

    public void setMileage_start(long mileage_start) {
        this.mileage_start = mileage_start;
    }

    /**
     * Field names are the snake_case JSON keys Gson matches by default; the mileage values are
     * long, while mileage_date stays an unparsed string.
     */
    @Expose
    private int car_id;
    @Expose
    private String car_name;
    @Expose
    private String mileage_date;
    @Expose
    private long mileage_end;
    @Expose
    private long mileage_mile;
    @Expose
    private long mileage_run_time;
    @Expose
    private long mileage_start;

}
