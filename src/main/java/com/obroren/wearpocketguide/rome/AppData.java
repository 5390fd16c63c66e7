/*
 * Plain holder for one entry of the other-guides list: icon resource, display name, package name
 * and info text, all in public writable fields.
 */
package com.obroren.wearpocketguide.rome;

public class AppData {
    public int appIconResId = 0;
    public String appName = null;
    public String appPackageName = null;
    public String appInfo = null;

    public AppData(int appIconResId, String appName, String appPackageName, String appInfo) {
        this.appIconResId = appIconResId;
        this.appName = appName;
        this.appPackageName = appPackageName;
        this.appInfo = appInfo;
    }
}
