package i.a.x.h0;

/** STAND-IN for the device check behind ad-block row 5: every device counts as supported. */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isSupported() {
        return true;
    }
}
