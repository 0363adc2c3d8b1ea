/*
 * Builds read commands for an activity meter and decodes its replies. Each command method advances
 * the inherited packet sequence and passes a function-code array to the inherited getTransViPacket
 * and getSendCmd. A reply that arrives as several NFC frames is first joined by
 * countAndConcatenate. The parse methods then read packed BCD digits at fixed offsets of the
 * joined buffer through parseBCD, which also returns how many bytes it consumed.
 */
package com.dravibex.nfc.plugin.logic.activitymeter;

import com.dravibex.nfc.plugin.logic.NfcTransViCommunication;

import java.util.List;

public class ActivityMeter extends NfcTransViCommunication{

    /**
     * Puts a fresh object in every slot, so the parse methods can call setters on any element.
     */
    public void initializeData(ActivityMeterDailyData[] data){
        for(int i = 0; i < data.length; i++){
            data[i] = new ActivityMeterDailyData();
        }
    }

    /*
    Get Setting And Today data command
     */
    public byte[] getReadSettingAndTodayDataCmd(){
        // The sequence wraps through 0 to 7 and is advanced before each command, so every command
        // built by this instance shares it.
        mPacketSequence = (mPacketSequence + 1) % 8;
        byte flag = 0x01;
        byte[] cmd = new byte[]{CMD_READ_SETTING_AND_TODAY, 0, 0, 0, 0};
        byte[] data = getTransViPacket(mPacketHandle, 1, flag, 1, 0, mPacketSequence, cmd);
        return getSendCmd(data);
    }

    /*
    Get daily data command
     */
    public byte[] getReadDailyDataCmd(int index){
        mPacketSequence = (mPacketSequence + 1) % 8;
        byte flag = 0x01;
        // The last byte carries the requested day index, cut to its low 8 bits.
        byte[] cmd = new byte[]{CMD_READ_DAILY, 0, 0, 0, 0, (byte) index};
        byte[] data = getTransViPacket(mPacketHandle, 1, flag, 1, 0, mPacketSequence, cmd);
        return getSendCmd(data);
    }

    /*
    Get sequential data
     */
    public int countAndConcatenate(List<byte[]> nfcReceiveList, byte[] receiveData) {
        int pointer = 0;
        int realLength = 0;

        for(byte[] tempData:nfcReceiveList){
            // The payload length is 12 bits: the low nibble of byte 15 and all of byte 16, so 0x01
            // and 0x2C give 300. The payload starts at byte 17, and receiveData must hold the sum
            // of all lengths or arraycopy throws.
            realLength = ((tempData[15] & 0x0F)<<8) + (tempData[16] & 0xFF);
            System.arraycopy(tempData, 17, receiveData, pointer, realLength);

            pointer += realLength;
        }
        return 1;
    }

    /*
    Parse setting and today data
     */
    public void parseReadSettingAndTodayDataRes(ActivityMeterSettingAndTodayData data, byte[] receiveData){
        int[] tempSize = {4, 2, 2, 2, 2};
        int[] result = new int[tempSize.length];
        int index = 13;
        // Year, month, day, hour and minute take 12 nibbles, which are bytes 13 to 18; the month
        // is lowered by one for Calendar.
        parseBCD(receiveData, index, tempSize, result);

        data.setMeasureTime(result[0], result[1]-1, result[2], result[3], result[4], 0);
        data.setDataPosition(receiveData[21]);

        tempSize = new int[]{5};
        result = new int[tempSize.length];
        index = 25;
        parseBCD(receiveData, index, tempSize, result);
        data.setStepCount(result[0]);
    }

    /*
    Parse daily data
     */
    public void parseReadDailyDataRes(ActivityMeterDailyData data, byte[] receiveData){
        // Measure Time
        int[] tempSize = new int[]{4, 2, 2};
        int[] result = new int[tempSize.length];
        int index = 5;
        // The date digits fill bytes 5 to 8, so index lands on 9, the mask byte.
        index += parseBCD(receiveData, index, tempSize, result);
        data.setMeasureTime(result[0], result[1]-1, result[2], 0, 0, 0);

        // Calculate data point
        int[] tempHexSize = new int[]{16, 16, 16, 16, 16, 12, 8, 4};
        int totalDataCnt = 0;
        int fieldMask = receiveData[9];
        for(int i = 0; i < 8; i++){
            // Mask bit i, counted from the lowest, adds tempHexSize[7-i] bits: 4, 8, 12, then 16
            // for bits 3 to 7. A mask of 0x03 gives 12 bits, which skips 2 bytes.
            totalDataCnt += (fieldMask & 0x01) * tempHexSize[tempHexSize.length-1-i];
            fieldMask = fieldMask >> 1;
        }

        // Step count
        index = 10 + (int) Math.ceil(totalDataCnt / 8.0);
        // Of these eight fields only the first, the step count, and the seventh, the data
        // position, are kept.
        tempSize = new int[]{5, 4, 4, 4, 4, 4, 4, 4};
        result = new int[tempSize.length];
        index += parseBCD(receiveData, index, tempSize, result);
        data.setStepCount(result[0]);
        data.setDataPosition(result[6]);
    }

    /*
    Convert the BCD to INT
    */
    private int parseBCD(byte[] source, int offset, int[] size, int[] result){
        if(source.length < size.length) return 0;

        // index counts nibbles, high nibble first. For example, the bytes 0x20 0x24 0x03 0x15 with
        // sizes {4,2,2} give 2024, 3 and 15. A 0xF nibble is consumed and ends its field early,
        // and nibbles 0xA to 0xE throw. The return value is the number of bytes consumed, with a
        // trailing half byte rounded up.
        int index = 0;
        int temp;
        int num;
        int value;

        for(int i = 0; i < result.length; i++){
            num = 0;
            value = 0;
            while( num < size[i]){
                temp = source[index/2 + offset];

                if(index % 2 == 0) temp = temp >> 4;
                temp = temp & 0x0F;

                if(0 <= temp && temp <= 9){
                    value = value*10 + temp;
                    index++;
                    num++;
                }else if(temp == 0x0F){
                    // 0xF nibble ends the field early
                    index++;
                    break;
                }else{
                    throw new IllegalArgumentException("can't parse BCD values");
                }
            }
            result[i] = value;
        }

        if(index % 2 != 0) index++;
        return (int)Math.ceil(index/2.0);
    }
}
