/*
 * Holds what registers a device for push messages: user, device type and id, token, and the on and
 * off flags for pushes and sound. It has no @Expose marks, so a Gson built to exclude fields
 * without @Expose would write none of these fields.
 */
package com.elterix.geolocsol.beans;

import java.util.UUID;

public class PushToken {
    private int UserId;
    private int DeviceType;
    private UUID DeviceId;
    private String PushToken;
    private boolean Enabled;
    private boolean SoundEnabled;

    /**
     * There is no no-arg constructor, so every instance comes from here; note that pushToken comes
     * before deviceId, which is not the order the fields are declared in.
     */
    public PushToken(int userId, int deviceType, String pushToken, UUID deviceId, boolean enabled, boolean soundEnabled) {
        UserId = userId;
        DeviceType = deviceType;
        PushToken = pushToken;
        DeviceId = deviceId;
        Enabled = enabled;
        SoundEnabled = soundEnabled;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public UUID getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(UUID deviceId) {
        DeviceId = deviceId;
    }

    public String getPushToken() {
        return PushToken;
    }

    public void setPushToken(String pushToken) {
        PushToken = pushToken;
    }

    public int getDeviceType() {
        return DeviceType;
    }

    public void setDeviceType(int deviceType) {
        DeviceType = deviceType;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }

    public boolean isSoundEnabled() {
        return SoundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        SoundEnabled = soundEnabled;
    }
}
