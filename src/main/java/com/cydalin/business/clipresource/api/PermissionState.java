package com.cydalin.business.clipresource.api;

/**
 * Who may download a resource. The server's "state" and the stored category column both hold the
 * code.
 */
public enum PermissionState {

    /**免费资源
     */
    Free(0),

    /**付费资源
     */
    Pay(1),

    /**登录后可下载
     */
    LoginAllowed(2),

    /**未知权限
     */
    UnknownPermission(-1);

    PermissionState(int value) {
        code = value;
    }

    public final int code;

    /**
     * Maps a stored code back; any other value gives UnknownPermission.
     */
    public static PermissionState fromCode(int value) {
        for (PermissionState state : values()) {
            if (state.code == value) {
                return state;
            }
        }
        return UnknownPermission;
    }

    /**
     * Maps the server's "state" value (0 free, 1 pay, 2 login); any other value gives
     * UnknownPermission.
     */
    public static PermissionState fromState(int state) {
        return fromCode(state);
    }
}
