/*
 * Groups fingerprint result codes by range: 1000s for registration steps, 200s for matching, 100s
 * for deletion and 300s for insertion, plus two byte-typed query codes.
 */
package com.elneren.inspect.finger;

/**
 * 非JT指纹返回常量类
 */
public class Constant {

    //---------------1000s-----------
    public static final int FINGER_REGISTER_SUCCESS = 1000;//注册成功
    public static final int FINGER_FIRST_TAP = 1001;//初次按手指
    public static final int FINGER_SECOND_TAP = 1002;//第2次按手指
    public static final int FINGER_THIRD_TAP = 1003;//第3次按手指
    public static final int FINGER_REGISTER_ERROR = 1004;//注册错误
    public static final int FINGER_REGISTER_ERROR_ALREADY_EXITS = 1005;//注册错误-指纹已存在

    //---------------200s-----------
    public static final int LEAVE_FINGER = 201;//放手指
    public static final int FINGER_FOUND_SUCCESS = 204;//查找指纹成功
    /**
     * Declared after 204 but numerically lower, and no constant here uses 203.
     */
    public static final int FIND_NOT_FOUND = 202;//查找失败 未找到匹配指纹
    public static final int FINGER_IS_EMPTY = 205;//指纹库是空
    public static final int FINGER_ERROR = 206;//匹配错误

    //---------------100s-----------
    public static final int FINGER_DELETE_SUCCESS = 107;//删除成功
    public static final int FINGER_DELETE_FAILED = 108;//删除失败
    //-------------------------------
    public static final byte FINGER_QUERY_EMPTY = 21;//指纹模块没有指纹
    public static final byte FINGER_QUERY_FAILED = 18;//指纹查询失败

    //-----------------300S----------
    public static final int FINGER_INSERT_SUCCESS = 301;
    public static final int FINGER_INSERT_FAILED = 302;
}
