/*
 * Holds a vehicle's service reminders: insurance expiry and technical visit dates as strings, the
 * next maintenance distance in km, and a boolean alarm flag for each. It only stores values, so
 * reading the dates and deciding when to alert happens elsewhere.
 */
package com.elterix.geolocsol.beans;

import com.google.gson.annotations.Expose;

public class Vehicle {


    public int getCar_id() {
        return car_id;
    }

    public void setCar_id(int car_id) {
        this.car_id = car_id;
    }

    public String getVehicleName() {
        return VehicleName;
    }

    public void setVehicleName(String vehicleName) {
        VehicleName = vehicleName;
    }

    public String getInsuranceExpiryDate() {
        return InsuranceExpiryDate;
    }

    public void setInsuranceExpiryDate(String insuranceExpiryDate) {
        InsuranceExpiryDate = insuranceExpiryDate;
    }

    public boolean isInsuranceExpiryAlarm() {
        return InsuranceExpiryAlarm;
    }

    public void setInsuranceExpiryAlarm(boolean insuranceExpiryAlarm) {
        InsuranceExpiryAlarm = insuranceExpiryAlarm;
    }

    public String getTechnicalVistDate() {
        return TechnicalVistDate;
    }

    public void setTechnicalVistDate(String technicalVistDate) {
        TechnicalVistDate = technicalVistDate;
    }

    public boolean isTechicalVisitAlarm() {
        return TechicalVisitAlarm;
    }

    public void setTechicalVisitAlarm(boolean techicalVisitAlarm) {
        TechicalVisitAlarm = techicalVisitAlarm;
    }

    /**
     * NextMaintenanceKm is an int, while Car keeps Mileage as a long, so comparing the two widens
     * this value.
     */
    public int getNextMaintenanceKm() {
        return NextMaintenanceKm;
    }

    public void setNextMaintenanceKm(int nextMaintenanceKm) {
        NextMaintenanceKm = nextMaintenanceKm;
    }

    public boolean isNextMaintenanceAlert() {
        return NextMaintenanceAlert;
    }

    public void setNextMaintenanceAlert(boolean nextMaintenanceAlert) {
        NextMaintenanceAlert = nextMaintenanceAlert;
    }

    @Expose
    private int car_id;
    @Expose
    private String VehicleName;
    @Expose
    private String InsuranceExpiryDate;
    @Expose
    private boolean InsuranceExpiryAlarm;
    @Expose
    private String TechnicalVistDate;
    @Expose
    private boolean TechicalVisitAlarm;
    @Expose
    private int NextMaintenanceKm;
    @Expose
    private boolean NextMaintenanceAlert;

}
