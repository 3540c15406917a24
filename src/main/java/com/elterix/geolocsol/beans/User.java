/*
 * Holds a user id and an expire time as plain ints, with package-visible fields and no @Expose
 * marks.
 */
package com.elterix.geolocsol.beans;

public class User {
    int UserId;
    int ExpireTime;

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getExpireTime() {
        return ExpireTime;
    }

    public void setExpireTime(int expireTime) {
        ExpireTime = expireTime;
    }
}
