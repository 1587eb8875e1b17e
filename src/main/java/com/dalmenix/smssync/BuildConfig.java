package com.dalmenix.smssync;

/**
 * 自动生成的BuildConfig字段请不要做任何修改.
 * 请勿进行任何修改.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
