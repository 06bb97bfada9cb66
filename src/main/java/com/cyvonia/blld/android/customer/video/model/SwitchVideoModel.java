/*
 * Holds a display name and a playback URL, both set once in the constructor; there are no setters
 * and no null checks.
 */
package com.cyvonia.blld.android.customer.video.model;

/**
 * 一个可切换的播放源：名称（如清晰度）和地址
 */
public class SwitchVideoModel {

    private String name;
    private String url;

    public SwitchVideoModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
