package com.elneren.inspect.finger;

/**
 * 非JT指纹接口
 */
interface FingerMethod {

    /*
     * 录入指纹
     */
    void insertFinger(int fpNum, String userId);

    /*
     * 删除指定指纹
     * */
    void deleteFinger(int fpNum);

    /*
     * 清空指纹
     * */
    void clearAllFinger();

    /*
     * 查询设备已注册指纹
     * */
    void queryFinger();

    /*
     * 注册指纹
     * */
    void registerFinger();

    /*
     * 是否为JT30设备
     * */
    void isJT30();

}
