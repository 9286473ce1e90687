package com.up.ads.model.ad;

/**
 * A resource file the config lists; url pairs with fileSizeB/md5B, urlB with C, urlC with D.
 */
public class ResourceItem {
    public String id;
    public String url;
    public String urlB;
    public String urlC;
    public long size;
    public long fileSizeB;
    public long fileSizeC;
    public long fileSizeD;
    public String md5;
    public String md5B;
    public String md5C;
    public String md5D;
    public String name;
    public String path;
    public long expire;
    public String checksum;
    public String packageName;
    public long versionCode;
    public String title;
    public String version;
    public String description;
    public String format;
    public String iconUrl;
    public String link;
    public int weight;
    public int priority;
    public String extra;
    /**
     * Plain public fields: null, 0 or 0L until they are filled. DownloadConfig holds a list of
     * these as its resource items.
     */
    public int itemType;
}
