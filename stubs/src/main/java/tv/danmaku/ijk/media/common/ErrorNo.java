/*
 * Stand-in for the ijkplayer library's error names: the errno values that a negative native error
 * code carries.
 */
package tv.danmaku.ijk.media.common;

public final class ErrorNo {
    private ErrorNo() {
    }

    public static String error2string(int code) {
        switch (-code) {
            case 2:
                return "ENOENT";
            case 5:
                return "EIO";
            case 104:
                return "ECONNRESET";
            case 110:
                return "ETIMEDOUT";
            case 111:
                return "ECONNREFUSED";
            default:
                return "Unknown error " + code;
        }
    }
}
