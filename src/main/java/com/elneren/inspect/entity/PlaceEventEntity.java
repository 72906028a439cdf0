/*
 * Declares private id, name, placeId and type fields, with no constructors or accessors.
 */
package com.elneren.inspect.entity;

/**
 * 场所事件实体类
 */
public class PlaceEventEntity {

    private int id;
    private String name;
    private int placeId;
    private String type;
}
