/*
 * Holds one patrol point: its name, two tag ids, coordinates, patrol type and a list of distances.
 * Every field is set and read as given, with no validation, and numbers stay zero until set.
 */
package com.elneren.inspect.entity;

import java.util.List;

/**
 * 巡检点位实体类
 */
public class PlaceEntity {

    private String name;
    private String tagId;
    private String scanTagId;
    private double latitude;
    private double longitude;
    private int patrolType;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through
     * getPlaceDistance; it is null until set.
     */
    private List<Float> placeDistance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getScanTagId() {
        return scanTagId;
    }

    public void setScanTagId(String scanTagId) {
        this.scanTagId = scanTagId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getPatrolType() {
        return patrolType;
    }

    public void setPatrolType(int patrolType) {
        this.patrolType = patrolType;
    }

    public List<Float> getPlaceDistance() {
        return placeDistance;
    }

    public void setPlaceDistance(List<Float> placeDistance) {
        this.placeDistance = placeDistance;
    }

}
