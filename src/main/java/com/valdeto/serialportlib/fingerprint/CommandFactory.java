/*
 * Builds each byte packet sent to the fingerprint module as a fresh array from a static method,
 * with no mutable state shared between calls. Command packets are 24 bytes: bytes 0-1 hold the
 * 0x55 0xAA prefix, bytes 2-3 the command code (low byte, then high byte), bytes 4-5 the parameter
 * length, bytes 6 onward the parameters, and bytes 22-23 a 16-bit additive checksum from
 * getCheckSum. sendTemplate instead builds a 580-byte data packet with the 0x5A 0xA5 prefix that
 * carries a slot ID and 570 template bytes. Slot numbers pass through
 * DataUtils.getRealFingerprintNum and DataUtils.intTo2Byte before they are placed in a packet.
 */
package com.valdeto.serialportlib.fingerprint;

import com.valdeto.serialportlib.utils.DataUtils;
import com.valdeto.serialportlib.utils.LogUtils;

import java.util.Arrays;

public class CommandFactory {

    private static final String TAG = "CommandFactory";

    public static final byte RET_H = 0;
    public static final byte RET_FAIL_L = 1;
    public static final byte RET_SUCCEED_L = 0;

    /**
     * In the parameter command, byte 6 selects set (1) or get (0) and byte 7 names the parameter
     * type. Both safety-level builders use type 1.
     */
    public static final byte MODE_SET_SAFTY_LEVEL = 1;
    public static final byte MODE_GET_SAFTY_LEVEL = 0;
    public static final byte PARAMETER_TYPE_SAFTY_LEVEL = 1;

    /**
     * 获取数据包,数据包以"5AA5"或者"A55A"开头,倒数第二个字节为检验和的低字节,倒数第一个字节为检验和的高字节
     */
    public static final byte CMD_DATA_PKG_PREFIX_L = 0x5A;//指令数据包起始标识1
    public static final byte CMD_DATA_PKG_PREFIX_H = (byte) 0xA5;//指令数据包起始标识2
    public static final byte CMD_PKG_PREFIX_L = 0x55;//指令包起始标识1
    public static final byte CMD_PKG_PREFIX_H = (byte) 0xAA;//指令包起始标识2
    /**
     * Each reply prefix is the matching request prefix with its two bytes swapped. For example,
     * command 0x55 0xAA is answered by 0xAA 0x55, and data 0x5A 0xA5 by 0xA5 0x5A.
     */
    public static final byte RESPONSE_DATA_PKG_PREFIX_L = (byte) 0xA5;//指令应答包数据包起始标识1
    public static final byte RESPONSE_DATA_PKG_PREFIX_H = (byte) 0x5A;//指令应答包数据包起始标识2
    public static final byte RESPONSE_PKG_PREFIX_L = (byte) 0xAA;//指令应答包起始标识1
    public static final byte RESPONSE_PKG_PREFIX_H = (byte) 0x55;//指令应答包起始标识2
    /**
     * Command codes are written to bytes 2 and 3 as the low byte, then the high byte. Every _L/_H
     * code pair below has high byte 0x1.
     */
    public static final byte CMD_ENROLL_L = 0x3;
    public static final byte CMD_ENROLL_H = 0x1;
    public static final byte CMD_WAIT_FOR_THE_FIRST_FINGER = (byte) 0xF1;
    public static final byte CMD_WAIT_FOR_THE_SECOND_FINGER = (byte) 0xF2;
    public static final byte CMD_WAIT_FOR_THE_THIRD_FINGER = (byte) 0xF3;
    public static final byte CMD_CUE_OFF_FINGER = (byte) 0xF4;
    public static final byte CMD_FP_CANCEL_L = 0x25;
    public static final byte CMD_FP_CANCEL_H = 0x1;
    public static final byte CMD_IDENTIFY_FINGER_L = 0x2;
    public static final byte CMD_IDENTIFY_FINGER_H = 0x1;
    public static final byte CMD_CLEAR_ALL_TEMPLATE_L = 0x6;
    public static final byte CMD_CLEAR_ALL_TEMPLATE_H = 0x1;
    public static final byte CMD_CLEAR_SPECIFIED_NUM_FINGERPRINT_L = 0x5;
    public static final byte CMD_CLEAR_SPECIFIED_NUM_FINGERPRINT_H = 0x1;
    public static final byte CMD_GET_ENROLL_COUNT_L = 0x28;
    public static final byte CMD_GET_ENROLL_COUNT_H = 0x1;
    public static final byte CMD_GET_FINGERPRINT_STATUS_L = 0x8;
    public static final byte CMD_GET_FINGERPRINT_STATUS_H = 0x1;
    public static final byte CMD_READ_TEMPLATE_L = 0xA;
    public static final byte CMD_READ_TEMPLATE_H = 0x1;
    public static final byte CMD_WRITE_TEMPLATE_L = 0xB;
    public static final byte CMD_WRITE_TEMPLATE_H = 0x1;
    public static final byte CMD_SET_OR_GET_PARAMETER_L = 0x3A;
    public static final byte CMD_SET_OR_GET_PARAMETER_H = 0x1;
    public static final byte CMD_TEST_CONNECTION_L = 0x50;
    public static final byte CMD_TEST_CONNECTION_H = 0x1;
    public static final byte CMD_GET_EMPTY_ID_L = 0x7;
    public static final byte CMD_GET_EMPTY_ID_H = 0x1;
    public static final byte CMD_WAIT_FOR_FINGER_H = (byte) 0xFF;//等待手指的指令

    public static final byte EXCEPTION_H = 0;
    public static final byte EXCEPTION_USE_INVALID_PARAMETER = 0x70;//使用了无效的参数
    /**
     * This has the same value, 0x60, as the next constant, so a switch on error codes can use only
     * one of the two as a case label.
     */
    public static final byte EXCEPTION_SPECIFIED_FINGERPRINT_NUMBER_IS_INVALID = 0x60;//指定的数值是无效的,即指定的ID号
    public static final byte EXCEPTION_SPECIFIED_NUM_IS_INVALID = 0x60;//指定的数值是无效的，即指定的ID号
    public static final byte EXCEPTION_INPUT_FINGERPRINT_TEMPLATE_FAILED = 0x30;//输入指纹模板失败或者无效的模板
    public static final byte EXCEPTION_FINGERPRINT_IMAGE_QUALITY_IS_NOT_GOOD = 0x21;//采用指纹图像质量太差
    public static final byte EXCEPTION_INSTRUCTION_TIME_OUT = 0x23;//指令超时
    public static final byte EXCEPTION_INSTRUCTION_CANCELLED = 0x41;//指令被取消
    public static final byte EXCEPTION_INTERNAL_SOFTWARE_ERROR = 0x51;//内部软件错误
    public static final byte EXCEPTION_FINGERPRINT_TEMPLATE_IS_EMPTY = 0x15;//指纹模板为空
    public static final byte EXCEPTION_NO_MATCHING_TEMPLATE_WAS_FOUND = 0x12;//没找到匹配的指纹模板
    public static final byte EXCEPTION_THERE_IS_NO_FINGERPRINT_DATA_IN_THE_SPECIFIED_NUM = 0x13;//指定编号的EEPROM中无指纹数据，或者在EEPROM中尝试查找指纹或删除指纹时出错
    public static final byte EXCEPTION_SPECIFIED_NUMBER_HAS_TEMPLATE = 0x14;//指定数字处已有模板，不能再注册
    public static final byte EXCEPTION_FINGERPRINT_HAS_BEEN_REGISTERED = 0x19;//指纹已登记过了

    /**
     * 指纹模板数据的长度
     */
    public static final int FP_TEMPLATE_DATA_LEN = 570;

    /**
     * 命令包和应答包的长度
     */
    public static final int CMD_AND_RESPONSE_PACKAGE_LEN = 24;

    public static final byte[] getEmptyId() {
        // Starts from an all-zero array, so every byte the builder leaves unset is 0 when the
        // checksum is taken, including checksum slots 22 and 23.
        byte[] cmdGetEmptyId = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdGetEmptyId[0] = CMD_PKG_PREFIX_L;
        cmdGetEmptyId[1] = CMD_PKG_PREFIX_H;
        cmdGetEmptyId[2] = CMD_GET_EMPTY_ID_L;
        cmdGetEmptyId[3] = CMD_GET_EMPTY_ID_H;
        //4~5//param len
        cmdGetEmptyId[4] = 0x0;
        cmdGetEmptyId[5] = 0x0;
        for (int i = 6; i < 6 + 10; i++) {
            cmdGetEmptyId[i] = 0x0;//保留空间，使命令长度一样
        }
        // The sum runs over all 24 bytes, but slots 22 and 23 are still zero here, so the result
        // equals the sum of bytes 0-21.
        byte[] checkSum = getCheckSum(cmdGetEmptyId, cmdGetEmptyId.length);
        cmdGetEmptyId[22] = checkSum[0];
        cmdGetEmptyId[23] = checkSum[1];
        return cmdGetEmptyId;
    }

    public static final byte[] getTestConnection() {
        byte[] cmdTestConnection = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdTestConnection[0] = CMD_PKG_PREFIX_L;
        cmdTestConnection[1] = CMD_PKG_PREFIX_H;
        cmdTestConnection[2] = CMD_TEST_CONNECTION_L;
        cmdTestConnection[3] = CMD_TEST_CONNECTION_H;
        //4~5//param len
        cmdTestConnection[4] = 0x0;
        cmdTestConnection[5] = 0x0;
        for (int i = 6; i < 6 + 10; i++) {
            cmdTestConnection[i] = 0x0;//保留空间，使命令长度一样
        }
        // With no parameters, the only nonzero bytes are 0x55, 0xAA, 0x50 and 0x01. Their sum is
        // 85+170+80+1 = 336 = 0x150, which gives checksum bytes 0x50 then 0x01.
        byte[] checkSum = getCheckSum(cmdTestConnection, cmdTestConnection.length);
        cmdTestConnection[22] = checkSum[0];
        cmdTestConnection[23] = checkSum[1];
        return cmdTestConnection;
    }

    public static final byte[] getEnroll(int fingerPrintNum) {
        // The caller's slot number is first mapped by DataUtils.getRealFingerprintNum. That mapped
        // value, split into two bytes, is what lands in bytes 6 and 7.
        byte[] realNum = DataUtils.intTo2Byte(DataUtils.getRealFingerprintNum(fingerPrintNum));
        byte[] cmdEnroll = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdEnroll[0] = CMD_PKG_PREFIX_L;
        cmdEnroll[1] = CMD_PKG_PREFIX_H;
        cmdEnroll[2] = CMD_ENROLL_L;
        cmdEnroll[3] = CMD_ENROLL_H;

        //4~5
        cmdEnroll[4] = 0x2;
        cmdEnroll[5] = 0x0;
        //用户ID，用来与指纹绑定
        cmdEnroll[6] = realNum[0];
        cmdEnroll[7] = realNum[1];

        byte[] checkSum = getCheckSum(cmdEnroll, cmdEnroll.length);
        cmdEnroll[22] = checkSum[0];
        cmdEnroll[23] = checkSum[1];
        // Logs the full packet in hex at error level each time an enroll command is built.
        LogUtils.e(TAG, "CmdEnroll:" + DataUtils.byte2hex(cmdEnroll));
        return cmdEnroll;
    }

    public static final byte[] getFpCancel() {
        byte[] cmdCancel = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        cmdCancel[0] = CMD_PKG_PREFIX_L;
        cmdCancel[1] = CMD_PKG_PREFIX_H;
        cmdCancel[2] = CMD_FP_CANCEL_L;
        cmdCancel[3] = CMD_FP_CANCEL_H;
        // No parameter bytes are set, so bytes 4-21 stay zero and only the prefix and the command
        // code feed the checksum.
        byte[] checkSum = getCheckSum(cmdCancel, cmdCancel.length);
        cmdCancel[22] = checkSum[0];
        cmdCancel[23] = checkSum[1];
        return cmdCancel;
    }

    public static final byte[] getIdentify() {
        byte[] cmdIdentify = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdIdentify[0] = CMD_PKG_PREFIX_L;
        cmdIdentify[1] = CMD_PKG_PREFIX_H;
        cmdIdentify[2] = CMD_IDENTIFY_FINGER_L;
        cmdIdentify[3] = CMD_IDENTIFY_FINGER_H;
        // Like cancel, this packet has no parameters, so its length field in bytes 4-5 is zero.
        byte[] checkSum = getCheckSum(cmdIdentify, cmdIdentify.length);
        cmdIdentify[22] = checkSum[0];
        cmdIdentify[23] = checkSum[1];
        return cmdIdentify;
    }

    public static final byte[] getClearAllTemplate() {
        byte[] cmdClearAllTemplate = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdClearAllTemplate[0] = CMD_PKG_PREFIX_L;
        cmdClearAllTemplate[1] = CMD_PKG_PREFIX_H;
        cmdClearAllTemplate[2] = CMD_CLEAR_ALL_TEMPLATE_L;
        cmdClearAllTemplate[3] = CMD_CLEAR_ALL_TEMPLATE_H;
        byte[] checkSum = getCheckSum(cmdClearAllTemplate, cmdClearAllTemplate.length);
        cmdClearAllTemplate[22] = checkSum[0];
        cmdClearAllTemplate[23] = checkSum[1];
        return cmdClearAllTemplate;
    }

    public static final byte[] getClearSpecifiedTemplate(int fingerprintNum) {
        byte[] realNum = DataUtils.intTo2Byte(DataUtils.getRealFingerprintNum(fingerprintNum));
        // The parameter length is the byte count of the encoded ID, itself encoded with
        // intTo2Byte. It therefore follows the size of that encoding rather than a fixed literal.
        byte[] realNumLen = DataUtils.intTo2Byte(realNum.length);
        byte[] cmdClearSpecifiedNum = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdClearSpecifiedNum[0] = CMD_PKG_PREFIX_L;
        cmdClearSpecifiedNum[1] = CMD_PKG_PREFIX_H;
        cmdClearSpecifiedNum[2] = CMD_CLEAR_SPECIFIED_NUM_FINGERPRINT_L;
        cmdClearSpecifiedNum[3] = CMD_CLEAR_SPECIFIED_NUM_FINGERPRINT_H;
        //4~5
        cmdClearSpecifiedNum[4] = realNumLen[0];
        cmdClearSpecifiedNum[5] = realNumLen[1];
        //需清空的指纹模板的ID
        cmdClearSpecifiedNum[6] = realNum[0];
        cmdClearSpecifiedNum[7] = realNum[1];
        byte[] checkSum = getCheckSum(cmdClearSpecifiedNum, cmdClearSpecifiedNum.length);
        cmdClearSpecifiedNum[22] = checkSum[0];
        cmdClearSpecifiedNum[23] = checkSum[1];
        return cmdClearSpecifiedNum;
    }

    public static final byte[] getEnrollCount() {
        byte[] cmdEnrollCount = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdEnrollCount[0] = CMD_PKG_PREFIX_L;
        cmdEnrollCount[1] = CMD_PKG_PREFIX_H;
        cmdEnrollCount[2] = CMD_GET_ENROLL_COUNT_L;
        cmdEnrollCount[3] = CMD_GET_ENROLL_COUNT_H;
        byte[] checkSum = getCheckSum(cmdEnrollCount, cmdEnrollCount.length);
        cmdEnrollCount[22] = checkSum[0];
        cmdEnrollCount[23] = checkSum[1];
        return cmdEnrollCount;
    }

    public static final byte[] getFingerprintStatus(int fingerprintNum) {
        // Uses the same layout as getClearSpecifiedTemplate: the length of the encoded ID in bytes
        // 4-5 and the mapped ID in bytes 6-7. Only the command code differs.
        byte[] realNum = DataUtils.intTo2Byte(DataUtils.getRealFingerprintNum(fingerprintNum));
        byte[] realNumLen = DataUtils.intTo2Byte(realNum.length);
        byte[] cmdGetFpStatus = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdGetFpStatus[0] = CMD_PKG_PREFIX_L;
        cmdGetFpStatus[1] = CMD_PKG_PREFIX_H;
        cmdGetFpStatus[2] = CMD_GET_FINGERPRINT_STATUS_L;
        cmdGetFpStatus[3] = CMD_GET_FINGERPRINT_STATUS_H;

        cmdGetFpStatus[4] = realNumLen[0];
        cmdGetFpStatus[5] = realNumLen[1];
        //指令内容
        cmdGetFpStatus[6] = realNum[0];
        cmdGetFpStatus[7] = realNum[1];
        byte[] checkSum = getCheckSum(cmdGetFpStatus, cmdGetFpStatus.length);
        cmdGetFpStatus[22] = checkSum[0];
        cmdGetFpStatus[23] = checkSum[1];
        return cmdGetFpStatus;
    }

    public static final byte[] readSpecifiedNumTemplate(int fingerprintNum) {
        // Same ID layout as the status query. Only the command code in bytes 2-3 selects reading
        // the stored template.
        byte[] realNum = DataUtils.intTo2Byte(DataUtils.getRealFingerprintNum(fingerprintNum));
        byte[] realNumLen = DataUtils.intTo2Byte(realNum.length);
        byte[] cmdReadSpecifiedNumTemplate = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdReadSpecifiedNumTemplate[0] = CMD_PKG_PREFIX_L;
        cmdReadSpecifiedNumTemplate[1] = CMD_PKG_PREFIX_H;
        cmdReadSpecifiedNumTemplate[2] = CMD_READ_TEMPLATE_L;
        cmdReadSpecifiedNumTemplate[3] = CMD_READ_TEMPLATE_H;

        //4~5//param length
        cmdReadSpecifiedNumTemplate[4] = realNumLen[0];
        cmdReadSpecifiedNumTemplate[5] = realNumLen[1];
        //指令内容指纹的ID
        cmdReadSpecifiedNumTemplate[6] = realNum[0];
        cmdReadSpecifiedNumTemplate[7] = realNum[1];

        byte[] checkSum = getCheckSum(cmdReadSpecifiedNumTemplate, cmdReadSpecifiedNumTemplate.length);
        cmdReadSpecifiedNumTemplate[22] = checkSum[0];
        cmdReadSpecifiedNumTemplate[23] = checkSum[1];
        return cmdReadSpecifiedNumTemplate;
    }

    public static final byte[] writeTemplate() {
        // The parameter is the template length, 570, rather than a slot ID. Bytes 4-5 carry the
        // size of that encoded length and bytes 6-7 the encoded 570. This packet shares command
        // code 0x0B 0x01 with sendTemplate, which carries the ID and the data.
        byte[] fpTemplateLen = DataUtils.intTo2Byte(FP_TEMPLATE_DATA_LEN);
        byte[] fpTemplateLenLen = DataUtils.intTo2Byte(fpTemplateLen.length);
        byte[] cmdWriteTemplate = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        //0~3
        cmdWriteTemplate[0] = CMD_PKG_PREFIX_L;
        cmdWriteTemplate[1] = CMD_PKG_PREFIX_H;
        cmdWriteTemplate[2] = CMD_WRITE_TEMPLATE_L;
        cmdWriteTemplate[3] = CMD_WRITE_TEMPLATE_H;
        //4~5
        cmdWriteTemplate[4] = fpTemplateLenLen[0];
        cmdWriteTemplate[5] = fpTemplateLenLen[1];
        //write fp template data length
        cmdWriteTemplate[6] = fpTemplateLen[0];
        cmdWriteTemplate[7] = fpTemplateLen[1];
        byte[] checkSum = getCheckSum(cmdWriteTemplate, cmdWriteTemplate.length);
        cmdWriteTemplate[22] = checkSum[0];
        cmdWriteTemplate[23] = checkSum[1];
        LogUtils.e(TAG, "DataUtils.byte2hex(cmd):" + DataUtils.byte2hex(cmdWriteTemplate));
        return cmdWriteTemplate;
    }

    public static final byte[] sendTemplate(int fingerprintNum, byte[] fpTemplateData) {
        byte[] realNum = DataUtils.intTo2Byte(DataUtils.getRealFingerprintNum(fingerprintNum));
        // The declared payload length is 572: two ID bytes plus the 570 template bytes.
        byte[] sendPackLen = DataUtils.intTo2Byte(FP_TEMPLATE_DATA_LEN + 2);
        // Total size is 580 bytes: 8 header bytes (prefix, code, length, ID), 570 data bytes and 2
        // checksum bytes.
        byte[] cmdSendTemplateToEEPROM = initByteArray(FP_TEMPLATE_DATA_LEN + 10);
        //0~3
        cmdSendTemplateToEEPROM[0] = CMD_DATA_PKG_PREFIX_L;
        cmdSendTemplateToEEPROM[1] = CMD_DATA_PKG_PREFIX_H;
        cmdSendTemplateToEEPROM[2] = CMD_WRITE_TEMPLATE_L;
        cmdSendTemplateToEEPROM[3] = CMD_WRITE_TEMPLATE_H;
        //4~5
        cmdSendTemplateToEEPROM[4] = sendPackLen[0];
        cmdSendTemplateToEEPROM[5] = sendPackLen[1];
        //指令内容指纹的ID
        cmdSendTemplateToEEPROM[6] = realNum[0];
        cmdSendTemplateToEEPROM[7] = realNum[1];

        //指令内容指纹模板的数据
        for (int i = 0; i < fpTemplateData.length; i++) {
            if (i + 8 < cmdSendTemplateToEEPROM.length - 2) {
                cmdSendTemplateToEEPROM[i + 8] = fpTemplateData[i];
            }
        }
        // The checksum covers all 580 bytes while the last two are still zero. It is then stored
        // at length-2 and length-1, because the fixed indices 22 and 23 would fall inside the
        // template data.
        byte[] checkSum = getCheckSum(cmdSendTemplateToEEPROM, cmdSendTemplateToEEPROM.length);
        cmdSendTemplateToEEPROM[cmdSendTemplateToEEPROM.length - 2] = checkSum[0];
        cmdSendTemplateToEEPROM[cmdSendTemplateToEEPROM.length - 1] = checkSum[1];
        // Logs the slot number and the 580-byte length at error level on every call.
        LogUtils.e(TAG, "sendTemplate:" + fingerprintNum);
        LogUtils.e(TAG, "cmd.length:" + cmdSendTemplateToEEPROM.length);
        return cmdSendTemplateToEEPROM;
    }

    public static final byte[] setSaftyLevel(int saftyLevel) {
        byte[] cmdSetSaftyLevel = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        cmdSetSaftyLevel[0] = CMD_PKG_PREFIX_L;
        cmdSetSaftyLevel[1] = CMD_PKG_PREFIX_H;
        cmdSetSaftyLevel[2] = CMD_SET_OR_GET_PARAMETER_L;
        cmdSetSaftyLevel[3] = CMD_SET_OR_GET_PARAMETER_H;
        // Parameter length 6 is one mode byte, one type byte and four level bytes.
        // DataUtils.intTo4Byte produces the four level bytes, which go in bytes 8-11 in the order
        // it returns them.
        cmdSetSaftyLevel[4] = 0x6;
        cmdSetSaftyLevel[5] = 0x0;
        cmdSetSaftyLevel[6] = MODE_SET_SAFTY_LEVEL;
        cmdSetSaftyLevel[7] = PARAMETER_TYPE_SAFTY_LEVEL;
        byte[] parameterData = DataUtils.intTo4Byte(saftyLevel);
        cmdSetSaftyLevel[8] = parameterData[0];
        cmdSetSaftyLevel[9] = parameterData[1];
        cmdSetSaftyLevel[10] = parameterData[2];
        cmdSetSaftyLevel[11] = parameterData[3];
        byte[] checkSum = getCheckSum(cmdSetSaftyLevel, cmdSetSaftyLevel.length);
        cmdSetSaftyLevel[22] = checkSum[0];
        cmdSetSaftyLevel[23] = checkSum[1];
        return cmdSetSaftyLevel;
    }

    public static final byte[] getSaftyLevel() {
        byte[] cmdGetSaftyLevel = initByteArray(CMD_AND_RESPONSE_PACKAGE_LEN);
        cmdGetSaftyLevel[0] = CMD_PKG_PREFIX_L;
        cmdGetSaftyLevel[1] = CMD_PKG_PREFIX_H;
        cmdGetSaftyLevel[2] = CMD_SET_OR_GET_PARAMETER_L;
        cmdGetSaftyLevel[3] = CMD_SET_OR_GET_PARAMETER_H;
        // The get request declares the same length, 6, as the set request. Byte 8 is set to 0x3
        // and bytes 9-11 stay zero.
        cmdGetSaftyLevel[4] = 0x6;
        cmdGetSaftyLevel[5] = 0x0;
        cmdGetSaftyLevel[6] = MODE_GET_SAFTY_LEVEL;
        cmdGetSaftyLevel[7] = PARAMETER_TYPE_SAFTY_LEVEL;
        cmdGetSaftyLevel[8] = 0x3;
        byte[] checkSum = getCheckSum(cmdGetSaftyLevel, cmdGetSaftyLevel.length);
        cmdGetSaftyLevel[22] = checkSum[0];
        cmdGetSaftyLevel[23] = checkSum[1];
        return cmdGetSaftyLevel;
    }

    /**
     * Adds the first len bytes, each as an unsigned 0-255 value, so 0xAA counts as 170 rather than
     * -86. A len larger than bytes.length throws ArrayIndexOutOfBoundsException, and len 0 gives
     * {0, 0}.
     */
    public static final byte[] getCheckSum(byte[] bytes, int len) {
        byte[] checkSum = new byte[2];
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += bytes[i] & 0xff;
        }

        // Keeps only the low 16 bits of the sum, low byte first, and drops any carry above 0xFFFF.
        // For example, a sum of 0x1234 gives {0x34, 0x12}.
        checkSum[0] = (byte) (sum & 0xff);
        checkSum[1] = (byte) ((sum >> 8) & 0xff);
        return checkSum;
    }

    /**
     * Returns a new zero-filled array of len bytes. The builders rely on every byte they do not
     * set being 0, both for padding and for the checksum slots before getCheckSum runs.
     */
    private static byte[] initByteArray(int len) {
        byte[] bytes = new byte[len];
        Arrays.fill(bytes, (byte) 0);
        return bytes;
    }
}
