/*
 * Mutable holder for advanced settings. It keeps flags for NFC, a GPS test mode, two TTS switches,
 * auto positioning and auto location reporting, along with integer interval, range and report-time
 * values and one string. There is no explicit constructor, so every flag starts false, every
 * integer starts at 0 and the string starts null until a setter runs.
 */
package com.elneren.inspect.entity;

/**
 * 高级设置实体类
 */
public class HighSettingEntity {

    private boolean nfcEnable;
    private boolean gpsTestModel;
    private boolean standardsTtsEnable;
    private boolean gpsTtsEnable;
    private boolean autoPositionEnable;
    private boolean locationAutoReport;
    /**
     * No unit or bounds are enforced on the integer settings, so any int, negatives included, is
     * stored as given.
     */
    private int autoPositionInterval;
    /**
     * Has the same name and int type as LocationEntity's autoPositionRange, so the value copies
     * across without conversion.
     */
    private int autoPositionRange;
    private int locationAutoReportTime;
    private String baiduTtsSn;


    public String getBaiduTtsSn() {
        return baiduTtsSn;
    }

    public void setBaiduTtsSn(String baiduTtsSn) {
        this.baiduTtsSn = baiduTtsSn;
    }

    public int getLocationAutoReportTime() {
        return locationAutoReportTime;
    }

    public void setLocationAutoReportTime(int locationAutoReportTime) {
        this.locationAutoReportTime = locationAutoReportTime;
    }

    public boolean isAutoPositionEnable() {
        return autoPositionEnable;
    }

    public void setAutoPositionEnable(boolean autoPositionEnable) {
        this.autoPositionEnable = autoPositionEnable;
    }

    public int getAutoPositionInterval() {
        return autoPositionInterval;
    }

    public void setAutoPositionInterval(int autoPositionInterval) {
        this.autoPositionInterval = autoPositionInterval;
    }

    public int getAutoPositionRange() {
        return autoPositionRange;
    }

    public void setAutoPositionRange(int autoPositionRange) {
        this.autoPositionRange = autoPositionRange;
    }

    public boolean isGpsTestModel() {
        return gpsTestModel;
    }

    public void setGpsTestModel(boolean gpsTestModel) {
        this.gpsTestModel = gpsTestModel;
    }

    public boolean isGpsTtsEnable() {
        return gpsTtsEnable;
    }

    public void setGpsTtsEnable(boolean gpsTtsEnable) {
        this.gpsTtsEnable = gpsTtsEnable;
    }

    public boolean isLocationAutoReport() {
        return locationAutoReport;
    }

    public void setLocationAutoReport(boolean locationAutoReport) {
        this.locationAutoReport = locationAutoReport;
    }

    public boolean isNfcEnable() {
        return nfcEnable;
    }

    public void setNfcEnable(boolean nfcEnable) {
        this.nfcEnable = nfcEnable;
    }

    public boolean isStandardsTtsEnable() {
        return standardsTtsEnable;
    }

    public void setStandardsTtsEnable(boolean standardsTtsEnable) {
        this.standardsTtsEnable = standardsTtsEnable;
    }

}
