/*
 * Builds read-data, read-clock and write-clock commands for a blood glucose meter and decodes its
 * replies. countAndConcatenate joins the NFC frames and counts the records, which lets the caller
 * size an array and fill it with initializeData before calling parseReadAllDataRes. Records are
 * variable-length and are identified by the highest set bit of their first byte. Full timestamps
 * come from the inherited decodeMeasureDate, whose decoded parts are read back from the inherited
 * year to second fields.
 */
package com.dravibex.nfc.plugin.logic.bloodglucosemeter;

import com.dravibex.nfc.plugin.logic.NfcTransViCommunication;

import java.util.Calendar;
import java.util.List;

public class BloodGlucoseMeter extends NfcTransViCommunication {

    /*
    Initialize data vector
     */
    public void initializeData(BloodGlucoseMeterData[] data){
        for(int i = 0; i < data.length; i++){
            data[i] = new BloodGlucoseMeterData();
        }
    }

    /*
    Get read data command
     */
    public byte[] getReadDataCmd(Boolean readAll){
        // Extent all data or the latest one data
        int flag = readAll ? 0xFF : 0xFE;

        // function code
        mPacketSequence = (mPacketSequence + 1) % 8;
        // readAll is unboxed, so it must not be null; 0xFF requests all records and 0xFE only the
        // latest.
        byte[] cmd = new byte[]{CMD_READ_DATA, 0, 0, 0, 0, (byte) flag};
        byte[] src = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, cmd);
        return getSendCmd(src);
    }

    /*
    Get read clock command
     */
    public byte[] getReadDateTimeCmd(){

        mPacketSequence = (mPacketSequence + 1) % 8;
        // function code
        byte[] cmd = new byte[]{CMD_READ_CLOCK, 0, 0, 0, 0};
        byte[] src = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, cmd);
        return getSendCmd(src);
    }

    /*
    Get set clock command
     */
    public byte[] getWriteClockCmd(){

        mPacketSequence = (mPacketSequence + 1) % 8;
        byte[] cmd = new byte[]{CMD_WRITE_CLOCK, 0, 0, 0, 0, 0, 0, 0, 0};

        Calendar mCalendar = Calendar.getInstance();
        int year = mCalendar.get(Calendar.YEAR);                    // year
        // Calendar months are zero-based, so one is added before encoding.
        int month = mCalendar.get(Calendar.MONTH)+1;                // month
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);             // day
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);             // hour
        int minute = mCalendar.get(Calendar.MINUTE);                // minute
        int second = mCalendar.get(Calendar.SECOND);                // second
        int machineDate = encodeMeasureDate(year, month, day, hour, minute, second);

        // machine date information
        cmd[5] = (byte)((machineDate>>24) & 0XFF);
        cmd[6] = (byte)((machineDate>>16) & 0XFF);
        cmd[7] = (byte)((machineDate>>8) & 0XFF);
        cmd[8] = (byte)(machineDate & 0XFF);

        byte[] src = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, cmd);
        return getSendCmd(src);
    }

    /*
    Assemble sequential data
     */
    public int countAndConcatenate(List<byte[]> nfcReceiveList, byte[] receiveData){
        int realLength = 0, pointer = 0;
        for(byte[] tempData:nfcReceiveList){
            realLength = ((tempData[15] & 0x0F)<<8) + (tempData[16] & 0xFF);
            System.arraycopy(tempData, 17, receiveData, pointer, realLength);

            pointer += realLength;
        }

        // calculate data number
        int total = 0;
        for(int i = 7; i < receiveData.length;){
            // Records start at byte 7. A first byte with bit 7 set means a 5-byte record, else bit
            // 6 means 3 bytes, else bit 5 means 4 bytes. Bit 4 alone means a 1-byte record that is
            // not counted, and anything else stops the scan. For example, a 5-byte record, a
            // 3-byte record, a 0x10 byte and then 0x00 give a total of 2.
            if(((receiveData[i] & 0xFF& 0x80) >> 7) == 1){
                i += 5;
            }else if(((receiveData[i] & 0xFF & 0x40) >> 6) == 1){
                i += 3;
            }else if(((receiveData[i] & 0xFF & 0x20) >> 5) == 1){
                i += 4;
            }else if(((receiveData[i] & 0xFF & 0x10) >> 4) == 1){
                i += 1;
                total--;
            }else{
                break;
            }
            total++;
        }
        return total;
    }

    /*
    Parse all data
     */
    public void parseReadAllDataRes(BloodGlucoseMeterData[] data, byte[] receiveData){
        // data needs at least as many initialized slots as countAndConcatenate returned.
        if(data.length > 0 && receiveData.length > 0){
            int step = 0, dataCount = 0, type = 0;
            int tempData = 0;
            for(int i = 7; i < receiveData.length;) {
                if (((receiveData[i] & 0xFF & 0x80) >> 7) == 1) {
                    type = 1;
                    step = 5;

                } else if (((receiveData[i] & 0xFF & 0x40) >> 6) == 1) {
                    type = 2;
                    step = 3;

                } else if (((receiveData[i] & 0xFF & 0x20) >> 5) == 1) {
                    type = 3;
                    step = 4;

                } else if (((receiveData[i] & 0xFF & 0x10) >> 4) == 1) {
                    type = 4;
                    step = 1;
                }else {
                    break;
                }

                // TYPE : A
                if(type == 1) {
                    // Type A takes a 10-bit value: 7 bits of byte 0 and the top 3 of byte 1. Its
                    // timestamp is a 26-bit absolute value: the low 5 bits of byte 1, bytes 2 and
                    // 3, and the top 5 bits of byte 4.
                    data[dataCount].setGlucoseValue((((receiveData[i] & 0xFF & 0x7F) << 8) + (receiveData[i + 1] & 0xFF & 0xE0)) >> 5);
                    tempData = (((receiveData[i + 1] & 0xFF & 0x1F) << 24)
                            + ((receiveData[i + 2] & 0xFF & 0xFF) << 16)
                            + ((receiveData[i + 3] & 0xFF & 0xFF) << 8)
                            + ((receiveData[i + 4] & 0xFF & 0xF8)) >> 3);
                    initializeDate();
                    decodeMeasureDate(tempData, true);
                    data[dataCount].setMeasureTime(super.year, super.month - 1, super.day, super.hour, super.minute, super.second);
                }


                // TYPE : B
                if(type == 2) {
                    data[dataCount].setGlucoseValue((((receiveData[i] & 0xFF & 0x3F) << 8) + (receiveData[i + 1] & 0xFF & 0xF0)) >> 4);
                    // Type B subtracts a 9-bit offset from the previous record's timestamp, so its
                    // time depends on the records before it; tempData starts at 0.
                    tempData = tempData
                            - (((receiveData[i + 1] & 0xFF & 0x0F) << 8)
                            + ((receiveData[i + 2] & 0xFF & 0xF8)) >> 3);
                    initializeDate();
                    decodeMeasureDate(tempData, true);
                    data[dataCount].setMeasureTime(super.year, super.month - 1, super.day, super.hour, super.minute, super.second);
                }


                // TYPE : C
                if(type == 3) {
                    data[dataCount].setGlucoseValue((((receiveData[i] & 0xFF & 0x1F) << 8) + (receiveData[i + 1] & 0xFF & 0xF8)) >> 3);
                    // Type C uses a 10-bit value and subtracts a 16-bit offset from the running
                    // timestamp.
                    tempData = tempData
                            - ((((receiveData[i + 1] & 0xFF & 0x07) << 16)
                            + ((receiveData[i + 2] & 0xFF & 0xFF) << 8)
                            + (receiveData[i + 3] & 0xFF & 0xF8)) >> 3);
                    initializeDate();
                    decodeMeasureDate(tempData, true);
                    data[dataCount].setMeasureTime(super.year, super.month - 1, super.day, super.hour, super.minute, super.second);
                }


                // TYPE : D
                if(type == 4){
                    // The decrement cancels the increment below, so a type D byte fills no slot.
                    dataCount--;
                }


                i += step;
                dataCount++;
            }
        }
    }

    public Calendar getMachineDate(byte[] receiveData){
        int machineDatePosition = 22;
        // The clock is a big-endian 32-bit value at bytes 22 to 25 of the reply.
        int machineDate = ((receiveData[machineDatePosition]  & 0xFF) << 24)
                + ((receiveData[machineDatePosition+1]  & 0xFF) << 16)
                + ((receiveData[machineDatePosition+2]  & 0xFF) << 8)
                + (receiveData[machineDatePosition+3]  & 0xFF);

        initializeDate();
        decodeMeasureDate(machineDate, false);

        // This calendar is not cleared, so its milliseconds remain those of the current time.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(super.year, super.month - 1, super.day, super.hour, super.minute, super.second);
        return mCalendar;

    }
}
