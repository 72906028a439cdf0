/*
 * Groups what a location step carries: a range value, a patrol type, a tag id, a list of
 * PlaceEntity objects and the current coordinates as a list of Double. Each field stays null or 0
 * until set.
 */
package com.elneren.inspect.entity;

import java.util.List;

/**
 * 定位实体类
 */
public class LocationEntity {

    private int autoPositionRange;
    private int patrolType;
    private String tagId;
    private List<PlaceEntity> placeEntityList;
    private List<Double> currentLonLat;


    public int getAutoPositionRange() {
        return autoPositionRange;
    }

    public void setAutoPositionRange(int autoPositionRange) {
        this.autoPositionRange = autoPositionRange;
    }

    public int getPatrolType() {
        return patrolType;
    }

    public void setPatrolType(int patrolType) {
        this.patrolType = patrolType;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public List<PlaceEntity> getPlaceEntityList() {
        return placeEntityList;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getPlaceEntityList.
     */
    public void setPlaceEntityList(List<PlaceEntity> placeEntityList) {
        this.placeEntityList = placeEntityList;
    }

    public List<Double> getCurrentLonLat() {
        return currentLonLat;
    }

    public void setCurrentLonLat(List<Double> currentLonLat) {
        this.currentLonLat = currentLonLat;
    }

}
