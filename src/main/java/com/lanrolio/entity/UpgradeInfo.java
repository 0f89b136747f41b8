/*
 * Plain holder for one release offer: version, app name, download URL and description. Each is a
 * string with a getter and setter and no checks, so any field stays null until set.
 */
package com.lanrolio.entity;

/**
 * 版本更新信息
 */
public class UpgradeInfo {
    private String version;
    private String appName;
    private String url;
    private String description;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
