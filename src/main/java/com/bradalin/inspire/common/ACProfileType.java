package com.bradalin.inspire.common;

/**
 * Selects the type passed in setProfile: actor, object or mobilephone.
 */
public enum ACProfileType {
    USER, // 用户
    DEVICE, // 设备
    PHONE // 手机
}
