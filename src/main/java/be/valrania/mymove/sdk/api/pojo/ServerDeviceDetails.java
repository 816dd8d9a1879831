/*
 * The count is boxed so that null can mean it was not sent. Its setter takes a primitive, though,
 * so the count can only go from null to a number.
 */
package be.valrania.mymove.sdk.api.pojo;

/**
 * "deviceDetails" of an authentication: the server counts how often the user changed device.
 * The count stays null when the block is absent.
 */
public class ServerDeviceDetails {

    private String deviceBtMacAdress;
    private Long deviceChangeCount;

    public void setDeviceBtMacAdress(String deviceBtMacAdress) {
        this.deviceBtMacAdress = deviceBtMacAdress;
    }

    public Long getDeviceChangeCount() {
        return deviceChangeCount;
    }

    public void setDeviceChangeCount(long deviceChangeCount) {
        // Boxing here is what first makes the count non-null, and no setter sets it back to null.
        this.deviceChangeCount = Long.valueOf(deviceChangeCount);
    }
}
