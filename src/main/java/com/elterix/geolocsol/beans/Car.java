/*
 * Holds one tracker reading for a car (position, speed, heading, fuel, mileage, GPS and receive
 * times) along with a few local values. PointsAdapter reads GpsTime for each row's time and
 * dateMin and dateMax for the trip duration. Instances are Serializable, so they can be passed
 * whole between screens or saved.
 */
package com.elterix.geolocsol.beans;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Car implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized Car objects readable after the class changes,
     * because otherwise Java computes the id from the class shape.
     */
    private static final long serialVersionUID = 1L;

    @Expose private int CarId;
    @Expose private String CarName;
    private int userId;
    private String lastUpdate;
    private boolean moved;
    private long dateMin;
    private long dateMax;

    @Expose private int Acc;
    @Expose private int Fuel;
    /**
     * GpsTime and RcvTime are long timestamps; PointsAdapter treats a GpsTime of 0 as no value and
     * shows "-".
     */
    @Expose private long GpsTime;
    @Expose private int Head;
    @Expose private long Mileage;
    @Expose private long RcvTime;
    @Expose private int Speed;
    @Expose private int Valid;
    @Expose private String NumTracker;
    @Expose private String TelTracker;
    @Expose private String SimCode;
    @Expose private double Latitude;
    @Expose private double Longitude;
    @Expose private String Status;
    @Expose private String GroupName;


    public Car() {
    }

    /**
     * gpsTime and rcvTime come in as int and are widened to long. userId, lastUpdate, moved,
     * dateMin and dateMax keep their defaults (0, null, false, 0, 0), so a car built this way
     * shows "-" as its trip duration.
     */
    public Car(int acc, int carId, String carName, int fuel, int gpsTime, String groupName, int head, double latitude, double longitude, long mileage, String numTracker, int rcvTime, String simCode, int speed, String status, String telTracker, int valid) {
        Acc = acc;
        CarId = carId;
        CarName = carName;
        Fuel = fuel;
        GpsTime = gpsTime;
        GroupName = groupName;
        Head = head;
        Latitude = latitude;
        Longitude = longitude;
        Mileage = mileage;
        NumTracker = numTracker;
        RcvTime = rcvTime;
        SimCode = simCode;
        Speed = speed;
        Status = status;
        TelTracker = telTracker;
        Valid = valid;
    }

    public int getCarId() {
        return CarId;
    }

    public void setCarId(int carId) {
        CarId = carId;
    }

    public String getCarName() {
        return CarName;
    }

    public void setCarName(String carName) {
        CarName = carName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public boolean isMoved() {
        return moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    public int getAcc() {
        return Acc;
    }

    public void setAcc(int acc) {
        Acc = acc;
    }

    public int getFuel() {
        return Fuel;
    }

    public void setFuel(int fuel) {
        Fuel = fuel;
    }

    public long getGpsTime() {
        return GpsTime;
    }

    public void setGpsTime(long gpsTime) {
        GpsTime = gpsTime;
    }

    public int getHead() {
        return Head;
    }

    public void setHead(int head) {
        Head = head;
    }

    public long getMileage() {
        return Mileage;
    }

    public void setMileage(long mileage) {
        Mileage = mileage;
    }

    public long getRcvTime() {
        return RcvTime;
    }

    public void setRcvTime(long rcvTime) {
        RcvTime = rcvTime;
    }

    public int getSpeed() {
        return Speed;
    }

    public void setSpeed(int speed) {
        Speed = speed;
    }

    public int getValid() {
        return Valid;
    }

    public void setValid(int valid) {
        Valid = valid;
    }

    public String getNumTracker() {
        return NumTracker;
    }

    public void setNumTracker(String numTracker) {
        NumTracker = numTracker;
    }

    public String getTelTracker() {
        return TelTracker;
    }

    public void setTelTracker(String telTracker) {
        TelTracker = telTracker;
    }

    public String getSimCode() {
        return SimCode;
    }

    public void setSimCode(String simCode) {
        SimCode = simCode;
    }

    /**
     * dateMin and dateMax bound the trip; PointsAdapter only computes a duration when both are
     * non-zero.
     */
    public long getDateMin() {
        return dateMin;
    }

    public void setDateMin(long dateMin) {
        this.dateMin = dateMin;
    }

    public long getDateMax() {
        return dateMax;
    }

    public void setDateMax(long dateMax) {
        this.dateMax = dateMax;
    }
}
