package com.valdeto.serialportlib.fingerprint;

import com.valdeto.serialportlib.fingerprint.callback.IClearAllFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IClearSpecifiedFingerprintCallback;
import com.valdeto.serialportlib.fingerprint.callback.IEnrollCallback;
import com.valdeto.serialportlib.fingerprint.callback.IGetEnrollCountCallback;
import com.valdeto.serialportlib.fingerprint.callback.IGetFingerprintStatusCallback;
import com.valdeto.serialportlib.fingerprint.callback.IIdentifyCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReadSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReceicedEmptyIdCallback;
import com.valdeto.serialportlib.fingerprint.callback.IReceivedDataCallback;
import com.valdeto.serialportlib.fingerprint.callback.ISendTemplateCallback;
import com.valdeto.serialportlib.fingerprint.callback.ISetOrGetSaftyLevelCallback;
import com.valdeto.serialportlib.fingerprint.callback.IWriteSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.utils.DataUtils;
import com.valdeto.serialportlib.utils.LogUtils;

import java.util.Arrays;

/**
 * 指纹数据解析
 */
public class FingerPrintCmdParser {
    private static final String TAG = "FingerPrintCmdParser";

    /**
     * 处理指令
     */
    public void parseCmd(byte[] data, IReceivedDataCallback callback) {
        LogUtils.e(TAG, "parseCmd data[]:" + data.length);
        if (data[6] == (byte) 0x01 && data[7] == (byte) 0x00) {  //设备返回错误码
            if (data[8] == (byte) 0x21 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x21);
                }
            } else if (data[8] == (byte) 0x15 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x15);
                }
            } else if (data[8] == (byte) 0x41 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x41);
                }
            } else if (data[8] == (byte) 0x23 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x23);
                }
            } else if (data[8] == (byte) 0x12 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x12);
                }
            } else if (data[8] == (byte) 0x19 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x19);
                }
            } else if (data[8] == (byte) 0x14 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x14);
                }
            } else if (data[8] == (byte) 0x30 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x30);
                }
            } else if (data[8] == (byte) 0x60 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x60);
                }
            } else if (data[8] == (byte) 0x51 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x51);
                }
            } else if (data[8] == (byte) 0x60 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x60);
                }
            } else if (data[8] == (byte) 0x13 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x13);
                }
            } else if (data[8] == (byte) 0x51 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x51);
                }
            } else if (data[8] == (byte) 0x70 && data[9] == (byte) 0x00) {
                if (callback != null) {
                    callback.onException(null, (byte) 0x70);
                }
            }
        } else if (data[6] == (byte) 0x00 && data[7] == (byte) 0x00) {
            if (data[0] == (byte) 0xAA && data[1] == (byte) 0x55) {  //开头
                // 获取可用的指纹编号
                if (data[2] == (byte) 0x07 && data[3] == (byte) 0x01) {
                    int minCode = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                    LogUtils.e(TAG, "minCode:" + minCode);
                    if (callback != null && callback instanceof IReceicedEmptyIdCallback) {
                        ((IReceicedEmptyIdCallback) callback).onReceivedFingerprintNum(minCode);
                    }
                } else if (data[2] == (byte) 0x03
                        && data[3] == (byte) 0x01) {  //录入指纹
                    LogUtils.e(TAG, "录入指纹");
                    LogUtils.e(TAG, "data[8]:" + data[8]);
                    LogUtils.e(TAG, "data[9]:" + data[9]);
                    LogUtils.e(TAG, "CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER:"
                            + CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER);
                    LogUtils.e(TAG, "CommandFactory.CMD_WAIT_FOR_FINGER_H:" + CommandFactory.CMD_WAIT_FOR_FINGER_H);
                    int len = DataUtils._2byteToInt(data[4], data[5]);
                    LogUtils.e(TAG, "len:" + len);
                    if (len == 4) {
                        LogUtils.e(TAG, "DataUtils.byteToUnsingedInt(data[8]):" + DataUtils.byteToUnsingedInt(data[8]));
                        LogUtils.e(TAG, "DataUtils.byteToUnsingedInt(data[9]):" + DataUtils.byteToUnsingedInt(data[9]));
                        LogUtils.e(TAG, "CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER:"
                                + CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER);
                        LogUtils.e(TAG, "CommandFactory.CMD_WAIT_FOR_FINGER_H:"
                                + CommandFactory.CMD_WAIT_FOR_FINGER_H);
                        if (data[8] == CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //等待第一次按下手指
                            LogUtils.e(TAG, "等待第一次按下手指！");
                            if (callback != null && callback instanceof IEnrollCallback) {
                                ((IEnrollCallback) callback).onWaitFirstTimePressFinger();
                            }
                        } else if (data[8] == (byte) 0xF2 && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //等待第二次按下手指
                            LogUtils.e(TAG, "等待第二次按下手指！");
                            if (callback != null && callback instanceof IEnrollCallback) {
                                ((IEnrollCallback) callback).onWaitSecondTimePressFinger();
                            }
                        } else if (data[8] == (byte) 0xF3 && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //等待第三次按下手指
                            LogUtils.e(TAG, "等待第三次按下手指！");
                            if (callback != null && callback instanceof IEnrollCallback) {
                                ((IEnrollCallback) callback).onWaitThirdTimePressFinger();
                            }
                        } else if (data[8] == (byte) 0xF4 && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //请离开手指
                            LogUtils.e(TAG, "请离开手指！");
                            if (callback != null && callback instanceof IEnrollCallback) {
                                ((IEnrollCallback) callback).onCueOffFinger();
                            }
                        }
                    } else if (len == 6) {
                        LogUtils.e(TAG, "data[8]" + data[8]);
                        LogUtils.e(TAG, "data[9]" + data[9]);
                        LogUtils.e(TAG, "data[10]" + data[10]);
                        LogUtils.e(TAG, "data[11]" + data[11]);
                        int id = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                        if (callback != null && callback instanceof IEnrollCallback) {
                            ((IEnrollCallback) callback).onEnrollFingerComplete(id);
                        }
                    }
                } else if (data[2] == (byte) 0x02
                        && data[3] == (byte) 0x01) {//验证指纹
                    if (data[8] == (byte) 0xF4
                            && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //请离开手指
                        if (callback != null && callback instanceof IIdentifyCallback) {
                            ((IIdentifyCallback) callback).onLeaveFingerTip();
                        }
                    } else {
                        LogUtils.e(TAG, "data[8]:" + data[8]);
                        LogUtils.e(TAG, "data[9]:" + data[9]);
                        LogUtils.e(TAG, "data[10]:" + data[10]);
                        LogUtils.e(TAG, "data[11]:" + data[11]);
                        int id = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                        if (callback != null) {
                            callback.onReceivedFingerprintNum(id);
                        }
                    }
                } else if (data[2] == (byte) 0x06
                        && data[3] == (byte) 0x01) {  /*****************删除所有指纹**************/
                    int len = DataUtils._2byteToInt(data[8], data[9]);
                    if (callback != null && callback instanceof IClearAllFingerprintCallback) {
                        ((IClearAllFingerprintCallback) callback).onClearAllFingerprintSucceed(len);
                    }
                } else if (data[2] == (byte) 0x05
                        && data[3] == (byte) 0x01) {  /*****************删除指定编号内的指纹***************/
                    int id = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                    if (callback != null && callback instanceof IClearSpecifiedFingerprintCallback) {
                        ((IClearSpecifiedFingerprintCallback) callback).onClearSpecifiedNumFingerprintSucceed(id);
                    }
                } else if (data[2] == (byte) 0x28
                        && data[3] == (byte) 0x01) {  /*****************读取已录入指纹个数**************/
                    int id = DataUtils._2byteToInt(data[8], data[9]);
                    if (callback != null && callback instanceof IGetEnrollCountCallback) {
                        ((IGetEnrollCountCallback) callback).onSucceed(id);
                    }
                } else if (data[2] == (byte) 0x08 //获得指纹状态
                        && data[3] == (byte) 0x01) {  /*****************判断指定编号指纹是否被注册***************/
                    int len = DataUtils._2byteToInt(data[8], data[9]);
                    if (callback != null && callback instanceof IGetFingerprintStatusCallback) {
                        ((IGetFingerprintStatusCallback) callback).onSucceed(len);
                    }
                } else if (data[2] == (byte) 0x0A   //读出指定编号指纹模板
                        && data[3] == (byte) 0x01) {
                    int len = DataUtils._2byteToInt(data[8], data[9]);
                    if (callback != null && callback instanceof IReadSpecifiedNumTemplateCallback) {
                        ((IReadSpecifiedNumTemplateCallback) callback).onPrepareReceiveTemplateData(len);
                    }
                } else if (data[2] == (byte) 0x0B  //上传指纹模板
                        && data[3] == (byte) 0x01) {
                    if (callback != null && callback instanceof IWriteSpecifiedNumTemplateCallback) {
                        ((IWriteSpecifiedNumTemplateCallback) callback).onPrepareWriteTemplate();
                    }
                } else if (data[2] == (byte) 0x3A  //设置或者获取安全等级
                        && data[3] == (byte) 0x01) {
                    int len = DataUtils._2byteToInt(data[4], data[5]);
                    int returnData = 0;
                    if (len == 6) {
                        returnData = DataUtils._4byteToInt(data[8], data[9], data[10], data[11]);
                    }
                    if (callback != null && callback instanceof ISetOrGetSaftyLevelCallback) {
                        ((ISetOrGetSaftyLevelCallback) callback).onSucceed(returnData);
                    }
                }
            } else if (data[0] == (byte) 0xA5 && data[1] == (byte) 0x5A) {
                if (data[2] == (byte) 0x0A && data[3] == (byte) 0x01) { //读出指定编号指纹模板
                    byte[] templateData = Arrays.copyOfRange(data, 10, data.length - 2);//截取对应的模板数据
                    if (callback != null && callback instanceof IReadSpecifiedNumTemplateCallback) {
                        ((IReadSpecifiedNumTemplateCallback) callback).onReceiveTemplateDataSucceed(templateData);
                    }
                } else if (data[2] == (byte) 0x0B && data[3] == (byte) 0x01) { //上传指纹模板
                    int id = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                    if (callback != null && callback instanceof ISendTemplateCallback) {
                        ((ISendTemplateCallback) callback).onWriteTemplateSucceed(id);
                    }
                }
            }
        }
    }
}
