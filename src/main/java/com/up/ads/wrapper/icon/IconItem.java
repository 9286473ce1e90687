/*
 * Holds one icon ad's data as public mutable fields with no behaviour, so any code may read or set
 * them and no value is checked.
 */
package com.up.ads.wrapper.icon;

/**
 * An icon ad the config lists.
 */
public class IconItem {
    public String id;
    public String name;
    public long interval;
    public String image;
    public String packageName;
    public String target;
    public long versionCode;
    public String title;
    public String description;
    public String iconUrl;
    public String link;
    public int itemType;
    public int weight;
    public int position;
    public String animation;
    public String md5;
    public String label;
}
