/*
 * Enumerates ad error codes, each pairing a numeric code with a fixed Chinese description that
 * callers read through the getters or toString.
 */
package app.ads.flow;

public enum AdErrorCode {
    COMMON_INIT_ERROR(5001, "激励广告无视频素材，或视频已过期"),
    COMMON_NO_AD_ERROR(5002, "广告素材不存在");

    private final int code;
    private final String description;

    AdErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Renders as ErrorCode:{code='5001', desc='...'}, quoting the number as text.
     */
    @Override
    public String toString() {
        return "ErrorCode:{" +
               "code='" + code + '\'' +
               ", desc='" + description + '\'' +
               '}';
    }
}
