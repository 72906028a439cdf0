package com.elneren.inspect.common;

public class Constants {

    public static final String APP_ID = ""; //your app id
    public static final String SDK_KEY = ""; //your sdk key
    public static final int VERTICAL_OFFSET = 0;    //垂直偏移量
    public static final int HORIZONTAL_OFFSET = 0;  //水平偏移量
}
