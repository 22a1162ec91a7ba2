/*
 * Holds one alarm as a Serializable value, so it can travel as an intent extra between the form,
 * the service and the alarm screen, and so Alarm_Operations can store it in SQLite. Only id and
 * status can change after construction.
 */
package com.selteno.alarme;

import java.io.Serializable;

/**
 * One destination alarm: where it is, how close counts as arrived, and whether it is being
 * tracked (status 1) or not (status 0).
 */
public class Alarm implements Serializable {

    /**
     * Stays 0 until addAlarm copies in the generated row id. updateAlarm finds the row by this
     * value.
     */
    private long id;
    private final String title;
    private final String description;
    private final double latitude;
    private final double longitude;
    private final float radius;
    /**
     * Starts at 0. MapsActivity sets it to 1 before storing, and the tests expect the stored row
     * to read 0 again after the service is destroyed.
     */
    private int status;

    public Alarm(String title, String description, double latitude, double longitude, float radius) {
        this.title = title;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
