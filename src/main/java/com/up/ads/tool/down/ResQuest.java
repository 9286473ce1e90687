package com.up.ads.tool.down;

/**
 * One file to download: where from, where to, and the size and md5 expected.
 */
public class ResQuest {
    public String url;
    public String savepath;
    public String md5;
    public long fileSize;
    public int retryTimes;
    /**
     * download calls this without a null check, so it must be set before the quest is started.
     */
    public DownQueue.DownCallback processCallback;
}
