/*
 * A plain holder of one report's fields; nothing is checked or filled in, and every field starts
 * at zero or null.
 */
package com.norbelia.android.player.model;

/**
 * One error report, posted by ErrorLogJsonRequest.
 */
public final class ErrorLogInfo {
    public long time;
    public String model;
    public String osVersion;
    public String appVersion;
    public String deviceCode;
    public int mdmType;
    public int apiLevel;
    public String errorMessage;
}
