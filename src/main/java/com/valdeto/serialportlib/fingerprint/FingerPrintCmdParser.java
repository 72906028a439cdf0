/*
 * Decodes one response frame from a fingerprint module and reports the result through the callback
 * the caller supplies. Positions in the frame are fixed: bytes 0–1 tell a reply package from a
 * data package, bytes 2–3 name the command, bytes 4–5 hold a length field, bytes 6–7 hold a fail
 * or succeed return code, and the payload starts at byte 8. A fail code becomes onException with
 * the matching error constant. A succeed code is routed by prefix and command to one method of a
 * callback sub-interface, called only if the callback implements it. The parser keeps no state,
 * and frames that match no branch are dropped without any callback.
 */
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
    /**
     * Log tag passed to every LogUtils call in this class.
     */
    private static final String TAG = "FingerPrintCmdParser";

    /**
     * 处理指令
     */
    public void parseCmd(byte[] data, IReceivedDataCallback callback) {
        // Reading data.length means a null array throws NullPointerException here. The branches
        // below index up to data[9], and some up to data[11], so a frame shorter than ten bytes
        // raises ArrayIndexOutOfBoundsException.
        LogUtils.e(TAG, "parseCmd data[]:" + data.length);
        // The fail branch checks only the return code in bytes 6–7, not the prefix or command
        // bytes. So any failing reply, whatever its command, ends in onException. The first
        // argument is always null and the second is the error constant.
        if (data[6] == CommandFactory.RET_FAIL_L && data[7] == CommandFactory.RET_H) {  //设备返回错误码
            // Each branch compares the low error byte in data[8] and requires data[9] to equal the
            // shared EXCEPTION_H high byte. An error pair that matches no branch produces no
            // callback, so the caller hears nothing for it.
            if (data[8] == CommandFactory.EXCEPTION_FINGERPRINT_IMAGE_QUALITY_IS_NOT_GOOD && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_FINGERPRINT_IMAGE_QUALITY_IS_NOT_GOOD);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_FINGERPRINT_TEMPLATE_IS_EMPTY && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_FINGERPRINT_TEMPLATE_IS_EMPTY);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_INSTRUCTION_CANCELLED && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_INSTRUCTION_CANCELLED);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_INSTRUCTION_TIME_OUT && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_INSTRUCTION_TIME_OUT);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_NO_MATCHING_TEMPLATE_WAS_FOUND && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_NO_MATCHING_TEMPLATE_WAS_FOUND);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_FINGERPRINT_HAS_BEEN_REGISTERED && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_FINGERPRINT_HAS_BEEN_REGISTERED);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_SPECIFIED_NUMBER_HAS_TEMPLATE && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_SPECIFIED_NUMBER_HAS_TEMPLATE);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_INPUT_FINGERPRINT_TEMPLATE_FAILED && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_INPUT_FINGERPRINT_TEMPLATE_FAILED);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_SPECIFIED_FINGERPRINT_NUMBER_IS_INVALID && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_SPECIFIED_FINGERPRINT_NUMBER_IS_INVALID);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_INTERNAL_SOFTWARE_ERROR && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_INTERNAL_SOFTWARE_ERROR);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_SPECIFIED_FINGERPRINT_NUMBER_IS_INVALID && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_SPECIFIED_FINGERPRINT_NUMBER_IS_INVALID);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_THERE_IS_NO_FINGERPRINT_DATA_IN_THE_SPECIFIED_NUM && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_THERE_IS_NO_FINGERPRINT_DATA_IN_THE_SPECIFIED_NUM);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_INTERNAL_SOFTWARE_ERROR && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_INTERNAL_SOFTWARE_ERROR);
                }
            } else if (data[8] == CommandFactory.EXCEPTION_USE_INVALID_PARAMETER && data[9] == CommandFactory.EXCEPTION_H) {
                if (callback != null) {
                    callback.onException(null, CommandFactory.EXCEPTION_USE_INVALID_PARAMETER);
                }
            }
        } else if (data[6] == CommandFactory.RET_SUCCEED_L && data[7] == CommandFactory.RET_H) {
            // Reply packages carry command status or a small result in bytes 8–9. Data packages,
            // handled further down, carry bulk payload such as template bytes.
            if (data[0] == CommandFactory.RESPONSE_PKG_PREFIX_L && data[1] == CommandFactory.RESPONSE_PKG_PREFIX_H) {  //开头
                // 获取可用的指纹编号
                if (data[2] == CommandFactory.CMD_GET_EMPTY_ID_L && data[3] == CommandFactory.CMD_GET_EMPTY_ID_H) {
                    // Bytes 8–9 are combined into one int by DataUtils._2byteToInt. That
                    // device-side number is then mapped through DataUtils.getServerFingerprintNum
                    // before it reaches the callback, so callers see the mapped value, not the raw
                    // one.
                    int minCode = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                    LogUtils.e(TAG, "minCode:" + minCode);
                    if (callback != null && callback instanceof IReceicedEmptyIdCallback) {
                        ((IReceicedEmptyIdCallback) callback).onReceivedFingerprintNum(minCode);
                    }
                } else if (data[2] == CommandFactory.CMD_ENROLL_L
                        && data[3] == CommandFactory.CMD_ENROLL_H) {  //录入指纹
                    LogUtils.e(TAG, "录入指纹");
                    LogUtils.e(TAG, "data[8]:" + data[8]);
                    LogUtils.e(TAG, "data[9]:" + data[9]);
                    LogUtils.e(TAG, "CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER:"
                            + CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER);
                    LogUtils.e(TAG, "CommandFactory.CMD_WAIT_FOR_FINGER_H:" + CommandFactory.CMD_WAIT_FOR_FINGER_H);
                    // For enrollment, the length field in bytes 4–5 tells the two kinds of reply
                    // apart. A value of 4 means a progress prompt in bytes 8–9. A value of 6 means
                    // enrollment finished and bytes 8–9 hold the stored number. Any other length
                    // is ignored.
                    int len = DataUtils._2byteToInt(data[4], data[5]);
                    LogUtils.e(TAG, "len:" + len);
                    // A prompt is picked by the low byte in data[8], while data[9] must equal
                    // CMD_WAIT_FOR_FINGER_H. An enrolling UI therefore gets first, second and
                    // third press prompts and lift-finger prompts in whatever order the device
                    // sends them.
                    if (len == 4) {
                        LogUtils.e(TAG, "DataUtils.byteToUnsingedInt(data[8]):" + DataUtils.byteToUnsingedInt(data[8]));
                        LogUtils.e(TAG, "DataUtils.byteToUnsingedInt(data[9]):" + DataUtils.byteToUnsingedInt(data[9]));
                        LogUtils.e(TAG, "CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER:"
                                + CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER);
                        LogUtils.e(TAG, "CommandFactory.CMD_WAIT_FOR_FINGER_H:"
                                + CommandFactory.CMD_WAIT_FOR_FINGER_H);
                        // The callback must implement IEnrollCallback. A plain
                        // IReceivedDataCallback gets no enrollment prompts.
                        if (data[8] == CommandFactory.CMD_WAIT_FOR_THE_FIRST_FINGER && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //等待第一次按下手指
                            LogUtils.e(TAG, "等待第一次按下手指！");
                            if (callback != null && callback instanceof IEnrollCallback) {
                                ((IEnrollCallback) callback).onWaitFirstTimePressFinger();
                            }
                        } else if (data[8] == CommandFactory.CMD_WAIT_FOR_THE_SECOND_FINGER && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //等待第二次按下手指
                            LogUtils.e(TAG, "等待第二次按下手指！");
                            if (callback != null && callback instanceof IEnrollCallback) {
                                ((IEnrollCallback) callback).onWaitSecondTimePressFinger();
                            }
                        } else if (data[8] == CommandFactory.CMD_WAIT_FOR_THE_THIRD_FINGER && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //等待第三次按下手指
                            LogUtils.e(TAG, "等待第三次按下手指！");
                            if (callback != null && callback instanceof IEnrollCallback) {
                                ((IEnrollCallback) callback).onWaitThirdTimePressFinger();
                            }
                        } else if (data[8] == CommandFactory.CMD_CUE_OFF_FINGER && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //请离开手指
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
                        // Bytes 10–11 are only logged. The completed ID comes from bytes 8–9 after
                        // the same server-number mapping used for the empty-ID reply.
                        int id = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                        if (callback != null && callback instanceof IEnrollCallback) {
                            ((IEnrollCallback) callback).onEnrollFingerComplete(id);
                        }
                    }
                } else if (data[2] == CommandFactory.CMD_IDENTIFY_FINGER_L
                        && data[3] == CommandFactory.CMD_IDENTIFY_FINGER_H) {//验证指纹
                    // During identification, a lift-finger prompt has the same byte pair as in
                    // enrollment. Here it goes to IIdentifyCallback.onLeaveFingerTip instead.
                    if (data[8] == CommandFactory.CMD_CUE_OFF_FINGER
                            && data[9] == CommandFactory.CMD_WAIT_FOR_FINGER_H) {  //请离开手指
                        if (callback != null && callback instanceof IIdentifyCallback) {
                            ((IIdentifyCallback) callback).onLeaveFingerTip();
                        }
                    } else {
                        LogUtils.e(TAG, "data[8]:" + data[8]);
                        LogUtils.e(TAG, "data[9]:" + data[9]);
                        LogUtils.e(TAG, "data[10]:" + data[10]);
                        LogUtils.e(TAG, "data[11]:" + data[11]);
                        // Any other successful identify reply is read as a matched fingerprint
                        // number. It is delivered through the base interface method, so every
                        // non-null callback receives it without an instanceof check.
                        int id = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                        if (callback != null) {
                            callback.onReceivedFingerprintNum(id);
                        }
                    }
                } else if (data[2] == CommandFactory.CMD_CLEAR_ALL_TEMPLATE_L
                        && data[3] == CommandFactory.CMD_CLEAR_ALL_TEMPLATE_H) {  /*****************删除所有指纹**************/
                    // Bytes 8–9 are passed on as a raw two-byte int with no server-number mapping,
                    // unlike the single-number delete below.
                    int len = DataUtils._2byteToInt(data[8], data[9]);
                    if (callback != null && callback instanceof IClearAllFingerprintCallback) {
                        ((IClearAllFingerprintCallback) callback).onClearAllFingerprintSucceed(len);
                    }
                } else if (data[2] == CommandFactory.CMD_CLEAR_SPECIFIED_NUM_FINGERPRINT_L
                        && data[3] == CommandFactory.CMD_CLEAR_SPECIFIED_NUM_FINGERPRINT_H) {  /*****************删除指定编号内的指纹***************/
                    // The deleted number goes through getServerFingerprintNum, so it is reported
                    // in the same numbering as enroll and identify results.
                    int id = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                    if (callback != null && callback instanceof IClearSpecifiedFingerprintCallback) {
                        ((IClearSpecifiedFingerprintCallback) callback).onClearSpecifiedNumFingerprintSucceed(id);
                    }
                } else if (data[2] == CommandFactory.CMD_GET_ENROLL_COUNT_L
                        && data[3] == CommandFactory.CMD_GET_ENROLL_COUNT_H) {  /*****************读取已录入指纹个数**************/
                    // The enrolled count is a plain two-byte value. It is not mapped, because it
                    // is a quantity rather than a fingerprint number.
                    int id = DataUtils._2byteToInt(data[8], data[9]);
                    if (callback != null && callback instanceof IGetEnrollCountCallback) {
                        ((IGetEnrollCountCallback) callback).onSucceed(id);
                    }
                } else if (data[2] == CommandFactory.CMD_GET_FINGERPRINT_STATUS_L //获得指纹状态
                        && data[3] == CommandFactory.CMD_GET_FINGERPRINT_STATUS_H) {  /*****************判断指定编号指纹是否被注册***************/
                    // The status value in bytes 8–9 reaches the callback unchanged. How to read it
                    // is left to the IGetFingerprintStatusCallback implementation.
                    int len = DataUtils._2byteToInt(data[8], data[9]);
                    if (callback != null && callback instanceof IGetFingerprintStatusCallback) {
                        ((IGetFingerprintStatusCallback) callback).onSucceed(len);
                    }
                } else if (data[2] == CommandFactory.CMD_READ_TEMPLATE_L   //读出指定编号指纹模板
                        && data[3] == CommandFactory.CMD_READ_TEMPLATE_H) {
                    // This reply only announces a template transfer. The two-byte value from bytes
                    // 8–9 is given to onPrepareReceiveTemplateData, and the template bytes
                    // themselves arrive later in a data package with the same command pair.
                    int len = DataUtils._2byteToInt(data[8], data[9]);
                    if (callback != null && callback instanceof IReadSpecifiedNumTemplateCallback) {
                        ((IReadSpecifiedNumTemplateCallback) callback).onPrepareReceiveTemplateData(len);
                    }
                } else if (data[2] == CommandFactory.CMD_WRITE_TEMPLATE_L  //上传指纹模板
                        && data[3] == CommandFactory.CMD_WRITE_TEMPLATE_H) {
                    // The write reply carries no payload that is used here. It only tells the
                    // caller to go ahead and send the template. The final result comes later as a
                    // data package handled by the last branch.
                    if (callback != null && callback instanceof IWriteSpecifiedNumTemplateCallback) {
                        ((IWriteSpecifiedNumTemplateCallback) callback).onPrepareWriteTemplate();
                    }
                } else if (data[2] == CommandFactory.CMD_SET_OR_GET_PARAMETER_L  //设置或者获取安全等级
                        && data[3] == CommandFactory.CMD_SET_OR_GET_PARAMETER_H) {
                    // The set-or-get reply uses the length field to tell a value from a bare
                    // acknowledgement. A length of 6 means four payload bytes follow, and they are
                    // assembled by DataUtils._4byteToInt.
                    int len = DataUtils._2byteToInt(data[4], data[5]);
                    int returnData = 0;
                    // For any length other than 6, returnData stays 0. A plain acknowledgement of
                    // a set therefore reaches onSucceed as 0, the same as a read value of 0.
                    if (len == 6) {
                        returnData = DataUtils._4byteToInt(data[8], data[9], data[10], data[11]);
                    }
                    if (callback != null && callback instanceof ISetOrGetSaftyLevelCallback) {
                        ((ISetOrGetSaftyLevelCallback) callback).onSucceed(returnData);
                    }
                }
            } else if (data[0] == CommandFactory.RESPONSE_DATA_PKG_PREFIX_L && data[1] == CommandFactory.RESPONSE_DATA_PKG_PREFIX_H) {
                // Data packages are only parsed for the read-template and write-template commands.
                // Other commands arriving with this prefix are ignored.
                if (data[2] == CommandFactory.CMD_READ_TEMPLATE_L && data[3] == CommandFactory.CMD_READ_TEMPLATE_H) { //读出指定编号指纹模板
                    // The copy keeps bytes from index 10 up to, but not including, the last two
                    // bytes. For example, a 20-byte frame yields indices 10 through 17, which is 8
                    // bytes. A frame of exactly 12 bytes yields an empty array. A frame shorter
                    // than 10 bytes has already failed at the return-code check above. A frame of
                    // 10 or 11 bytes makes copyOfRange throw IllegalArgumentException, because the
                    // end would fall before the start.
                    byte[] templateData = Arrays.copyOfRange(data, 10, data.length - 2);//截取对应的模板数据
                    if (callback != null && callback instanceof IReadSpecifiedNumTemplateCallback) {
                        ((IReadSpecifiedNumTemplateCallback) callback).onReceiveTemplateDataSucceed(templateData);
                    }
                } else if (data[2] == CommandFactory.CMD_WRITE_TEMPLATE_L && data[3] == CommandFactory.CMD_WRITE_TEMPLATE_H) { //上传指纹模板
                    // The stored number from bytes 8–9 is mapped like other fingerprint numbers.
                    // It is delivered only if the callback implements ISendTemplateCallback, which
                    // is a different interface from the one that got onPrepareWriteTemplate.
                    int id = DataUtils.getServerFingerprintNum(DataUtils._2byteToInt(data[8], data[9]));
                    if (callback != null && callback instanceof ISendTemplateCallback) {
                        ((ISendTemplateCallback) callback).onWriteTemplateSucceed(id);
                    }
                }
            }
        }
    }
}
