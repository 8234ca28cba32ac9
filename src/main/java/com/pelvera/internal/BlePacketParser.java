/*
 * Walks a raw BLE advertisement as a sequence of length-prefixed structures, each made of a length
 * byte, a type byte and data, and pulls out beacon identity and telemetry. Manufacturer data is
 * checked against two fixed prefixes: one gives UUID, major, minor and transmission power, the
 * other gives battery and temperature. Service data of one fixed length and prefix gives battery.
 * Values from every matching structure are combined into a single result.
 */
package com.pelvera.internal;

import android.util.Pair;

import com.pelvera.internal.utilities.DebugLog;

import java.util.Arrays;
import java.util.UUID;

public class BlePacketParser {
    private static final String TAG = "BlePacketParser";

    private static final byte MANUFACTURER_DATA_TYPE = (byte) 0xFF;
    private static final byte SERVICE_DATA_TYPE = (byte) 0x16;

    private static final byte[] IBEACON_FILTER = {0x4c, 0x00, 0x02, 0x15};
    /**
     * Instance copy of the first prefix used for matching, so the static array is never read
     * during parsing.
     */
    private byte[] mIBeaconFilter;
    /**
     * Covers the 4 prefix bytes, 16 UUID bytes, 2 major bytes, 2 minor bytes and 1 power byte: 4 +
     * 16 + 2 + 2 + 1 = 25.
     */
    private static final int MIN_IBEACON_MANUFACTURER_DATA_LENGTH = 25;

    private static final byte[] KONTAKT_SERVICE_DATA_UUID = {0x0D, (byte) 0xD0};
    private static final int KONTAKT_SERVICE_DATA_LENGTH = 9;

    private static final byte[] SBEACON_FILTER = {-7, 0};
    /**
     * The sBeacon reads use data offsets 16 and 17, which fall inside this minimum.
     */
    private static final int MIN_SBEACON_MANUFACTURER_DATA_LENGTH = 19;

    public BlePacketParser() {
        mIBeaconFilter = new byte[IBEACON_FILTER.length];
        System.arraycopy(IBEACON_FILTER, 0, mIBeaconFilter, 0, IBEACON_FILTER.length);
    }

    /**
     * Parse data provided in a Bluetooth LE packet.
     * @param scanRecord Packet data to parse
     * @return pair of the detected beacon (may be null) and its telemetry data,
     * or null, if the packet did not contain any known data
     */
    public Pair<Beacon, BeaconTelemetryImpl> parseBlePacket(byte[] scanRecord) {

        int startByte = 0;
        Beacon beacon = null;
        Integer txPower = null, battery = null, temp = null;
        boolean detectedBeacon = false;
        boolean patternFound = false;
        while (startByte < scanRecord.length) {
            // The length byte counts the type byte plus the data, so it is masked to 0..255, and
            // one is subtracted once the type has been read.
            int packetLength = scanRecord[startByte++] & 0xFF;
            // A zero length is skipped as a one-byte structure with no type or data.
            if (packetLength == 0)
                continue;
            // A structure claiming more bytes than remain stops parsing, which keeps every later
            // read inside the array.
            if (packetLength > scanRecord.length - startByte)
                break;
            byte patternType = scanRecord[startByte++];
            --packetLength; // Exclude data type
            if (patternType == MANUFACTURER_DATA_TYPE) { // this pattern is used by Apple for iBeacons, as well as sBeacons
                // The length is checked before the prefix is compared, so the comparison and the
                // later reads stay inside this structure.
                detectedBeacon = packetLength >= MIN_IBEACON_MANUFACTURER_DATA_LENGTH;
                if (detectedBeacon) {
                    for (int i = 0; i < mIBeaconFilter.length; i++) {
                        if (mIBeaconFilter[i] != scanRecord[startByte + i]) {
                            detectedBeacon = false;
                            break;
                        }

                    }
                }
                // The second prefix is tried only when the first did not match.
                boolean detectedSBeacon = (!detectedBeacon) && (packetLength >= MIN_SBEACON_MANUFACTURER_DATA_LENGTH);
                if (detectedSBeacon) {
                    for (int i = 0; i < SBEACON_FILTER.length; i++) {
                        if (SBEACON_FILTER[i] != scanRecord[startByte + i]) {
                            detectedSBeacon = false;
                            break;
                        }
                    }
                }
                if (detectedBeacon) {
                    // After the 4 prefix bytes come 16 UUID bytes, then major and minor as 2-byte
                    // big-endian values, then the power byte.
                    int uuidStartIndex = startByte + 4;
                    String proximityUuid = bytesToUUID(Arrays.copyOfRange(
                            scanRecord,
                            uuidStartIndex,
                            uuidStartIndex + 16)).toString();
                    int majorStartIndex = uuidStartIndex + 16;
                    int major = bytesToInt(Arrays.copyOfRange(scanRecord, majorStartIndex, majorStartIndex + 2));
                    int minorStartIndex = majorStartIndex + 2;
                    int minor = bytesToInt(Arrays.copyOfRange(scanRecord, minorStartIndex, minorStartIndex + 2));
                    beacon = new Beacon(proximityUuid, major, minor);
                    int txPowerStartIndex = minorStartIndex + 2;
                    // A signed dBm byte, so 0xC5 gives -59.
                    txPower = (int) scanRecord[txPowerStartIndex];
                    patternFound = true;
                } else if (detectedSBeacon) {
                    DebugLog.d(TAG, "sBeacon packet received");
                    int batteryStartIndex = startByte + 16;
                    int batteryVoltage = scanRecord[batteryStartIndex] & 0xFF;
                    // The raw byte is scaled to a percentage and capped at 100; for example, 240
                    // gives (240 + 120) / 3.6 = 100, and 60 gives 50.
                    battery = Math.min((int) ((batteryVoltage + 120.0f) / 3.6f), 100);
                    int tempStartIndex = batteryStartIndex + 1;
                    // Temperature is the unsigned byte, 0 to 255, with no further scaling.
                    temp = scanRecord[tempStartIndex] & 0xFF;
                    patternFound = true;
                }
            } else if (patternType == SERVICE_DATA_TYPE && packetLength == KONTAKT_SERVICE_DATA_LENGTH) {
                // Beacons from Kontakt company
                boolean detectedKontakt = true;
                // Only structures of exactly 9 data bytes reach here, so offsets 0 to 8 are all in
                // range.
                for (int i = 0; i < KONTAKT_SERVICE_DATA_UUID.length; i++) {
                    if (KONTAKT_SERVICE_DATA_UUID[i] != scanRecord[startByte + i]) {
                        detectedKontakt = false;
                        break;
                    }
                }
                if (detectedKontakt) {
                    // The last byte is read as the battery level
                    int batteryStartIndex = startByte + 8;
                    battery = Math.min(scanRecord[batteryStartIndex] & 0xFF, 100);
                    patternFound = true;
                }
            }
            // Advances past this structure's data whatever its type and whether or not anything
            // matched.
            startByte += packetLength;
        }
        // Values persist across structures, so a packet with several matching structures returns
        // one telemetry holding all their fields. Null is returned only when none matched.
        if (!patternFound)
            return null;
        BeaconTelemetryImpl telemetry = new BeaconTelemetryImpl();
        telemetry.setTransmissionPower(txPower);
        telemetry.setBatteryLevel(battery);
        telemetry.setTemperature(temp);
        // The beacon is null when only telemetry structures matched; the telemetry object is never
        // null here, though any of its fields may be.
        return Pair.create(beacon, telemetry);
    }

    /**
     * Reads the first 8 bytes big-endian into the high half and the next 8 into the low half, so
     * the string form lists the bytes in packet order.
     */
    private static UUID bytesToUUID(byte[] uuidBytes) {
        long mostSignificant = 0;
        for (int i = 0; i < 8; ++i) {
            long nextByte = uuidBytes[i] & 0xFF;
            mostSignificant = (mostSignificant << 8) + nextByte;
        }
        long leastSignificant = 0;
        for (int i = 8; i < 16; ++i) {
            long nextByte = uuidBytes[i] & 0xFF;
            leastSignificant = (leastSignificant << 8) + nextByte;
        }
        return new UUID(mostSignificant, leastSignificant);
    }

    private static int bytesToInt(byte[] buffer)
    {
        int res = 0;
        for (int i = 0; i < buffer.length; ++i)
        {
            // Big-endian: the first byte is the most significant, so {0x01, 0x02} gives 258.
            res |= (buffer[i] & 0xFF) << (8 * (buffer.length - i - 1));
        }
        return res;
    }
}
