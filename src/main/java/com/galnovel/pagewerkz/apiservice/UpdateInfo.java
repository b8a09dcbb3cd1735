package com.galnovel.pagewerkz.apiservice;

/**
 * The update-check reply: update type (2 optional, 3 forced), latest version, store URL, change
 * log and minimum supported version.
 */
public class UpdateInfo {
    public int updateType;
    public String version;
    public String url;
    public String changelog;
    public String minimum;
}
