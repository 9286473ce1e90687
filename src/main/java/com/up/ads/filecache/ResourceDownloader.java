/*
 * Downloads the ad resources listed by DownloadConfig through one DownQueue, acting as that
 * queue's callback. refresh keeps queued requests whose URLs are still configured and deletes the
 * rest. It then queues the main archive unless its URL matches the one last unzipped, plus each
 * item URL not yet cached. onDownSuccess verifies the MD5, then unzips the archive into the
 * resource directory or copies any other file into the cache directory. Checksum and network
 * failures go into failedQuests, which a delayed task re-queues together; both maps are shared
 * with those callbacks and guarded by synchronizing on the maps themselves.
 */
package com.up.ads.filecache;

import com.up.ads.UPAdsSdk;
import com.up.ads.model.ad.ResourceItem;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.down.DownQueue;
import com.up.ads.tool.down.ResQuest;
import com.up.ads.tool.utils.FileReadUtil;
import com.up.ads.tool.utils.Md5Utils;
import com.up.ads.tool.utils.UnZipper;
import com.up.ads.base.util.AdUtils;
import com.up.ads.base.util.EventTracker;
import com.up.ads.base.util.PrefsHelper;
import com.up.ads.config.download.DownloadConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ResourceDownloader implements DownQueue.DownCallback {

	private static ResourceDownloader instance;

	public static ResourceDownloader getInstance() {
		if (ResourceDownloader.instance == null) {
			ResourceDownloader.instance = new ResourceDownloader();
		}
		return ResourceDownloader.instance;
	}

	private DownQueue downQueue;
	/**
	 * Requests keyed by URL that are queued or in flight. The callbacks remove an entry when it
	 * finishes, and a request that reaches its retry limit in onDownFail is put back here.
	 */
	private Map<String, ResQuest> queuedQuests;

	/**
	 * Failed requests keyed by URL, waiting for the delayed re-queue. refresh creates this map
	 * lazily, so the callbacks depend on refresh having run first.
	 */
	private Map<String, ResQuest> failedQuests;

	/**
	 * The main archive request. onDownSuccess compares against it by identity to choose unzip over
	 * copy.
	 */
	private ResQuest currentQuest;

	private int passCount = 1;
	private boolean currentDone;

	private long lastSuccessTime;

	/**
	 * Non-null while a delayed retry is posted, so scheduleFailedRetry never posts a second one.
	 */
	private Runnable retryTask;

	private int concurrency;

	public void refresh() {
		DownloadConfig config = DownloadConfig.getInstance();
		if (config == null) {
			return;
		}

		// A pending retry is cancelled because the requests it would re-add may be purged below.
		if (this.retryTask != null) {
			AdUtils.removeCallbacks(this.retryTask);
			this.retryTask = null;
		}

		if (this.failedQuests == null) {
			this.failedQuests = new HashMap<String, ResQuest>();
		}
		// skipMap temporarily holds the requests whose URLs are still configured, so the purge
		// below deletes only stale ones.
		Map<String, ResQuest> skipMap = new HashMap<String, ResQuest>();

		String currentUrl = config.getCurrentUrl();

		this.moveQueuedToMap(skipMap, currentUrl);

		ArrayList<ResourceItem> resources = config.getResourceItems();

		if (resources != null && this.queuedQuests != null) {
			for (ResourceItem item : resources) {
				this.moveQueuedToMap(skipMap, item.url);
				this.moveQueuedToMap(skipMap, item.urlB);
				this.moveQueuedToMap(skipMap, item.urlC);
			}
		}

		// Whatever is left in queuedQuests matches no configured URL, so it is dropped from the
		// failed map and from the DownQueue.
		if (this.queuedQuests != null && this.queuedQuests.size() > 0) {
			for (String key : this.queuedQuests.keySet()) {
				synchronized (this.failedQuests) {
					this.failedQuests.remove(key);
				}
				if (this.downQueue != null) {
					this.downQueue.deleteDownResQuest(key);
				}
			}
			synchronized (this.queuedQuests) {
				this.queuedQuests.clear();
			}
		}

		if (this.queuedQuests == null) {
			this.queuedQuests = new HashMap<String, ResQuest>();
		}

		// Retained requests return to the map, so findQueued below still finds a main archive that
		// is already in progress.
		if (skipMap.size() > 0) {
			synchronized (this.queuedQuests) {
				this.queuedQuests.putAll(skipMap);
			}
			skipMap.clear();
		}

		if (this.downQueue == null) {
			this.downQueue = new DownQueue();
		}

		// If the main archive is already queued, that same request becomes currentQuest and is
		// started again rather than recreated.
		ResQuest checkQuest = this.findQueued(currentUrl);

		if (checkQuest == null) {
			this.concurrency = 0;

			String lastUrl = PrefsHelper.getString(UPAdsSdk.getContext(), AdKeys.PREF_KEY_RES_URL);
			// The archive is fetched only when its URL differs from the one stored after the last
			// successful unzip. The timestamped temp name keeps separate attempts in separate
			// files.
			if (lastUrl == null || !lastUrl.equals(currentUrl)) {

				File tempDir = CacheDirs.getTempDir();
				String fileName = AdKeys.TEMP_FILE_PREFIX + System.currentTimeMillis() + AdKeys.TEMP_FILE_SUFFIX;
				File dest = new File(tempDir, fileName);

				String md5 = config.getMd5();
				long fileSize = config.getFileSize();
				String path = dest.getAbsolutePath();
				checkQuest = this.createQuest(currentUrl, fileSize, md5, path);

				this.downQueue.addDownResQuest(checkQuest);
			}
		}

		this.currentQuest = checkQuest;
		// currentQuest stays null when the archive is neither queued nor new, and then no start
		// event is sent.
		if (this.currentQuest != null) {
			EventTracker.getInstance().event(AdKeys.EVENT_DOWNLOAD_START).send();
			this.downQueue.start(this.currentQuest);
		}

		if (resources != null) {
			for (ResourceItem item : resources) {
				// Each item pairs url with the B size and checksum, urlB with C, and urlC with D.
				this.enqueueResource(item.url, item.fileSizeB, item.md5B);
				this.enqueueResource(item.urlB, item.fileSizeC, item.md5C);
				this.enqueueResource(item.urlC, item.fileSizeD, item.md5D);
			}
		}

		this.downQueue.start();
	}

	private void enqueueResource(String url, long fileSize, String md5) {
		if (url == null) return; // an item without a second or third URL
		// A URL whose copy already sits at its cache path is skipped, so finished resources are
		// not fetched again.
		boolean cached = CacheDirs.isCached(url);
		if (!cached) {
			String path = CacheDirs.normalizePath(url);
			File tempDir = CacheDirs.getTempDir();
			// Temporary downloads reuse the cache-relative path (host and path) plus "tmp".
			String tmppath = path + "tmp";
			File tmpFile = new File(tempDir, tmppath);
			String savePath = tmpFile.getAbsolutePath();
			ResQuest quest = this.createQuest(url, fileSize, md5, savePath);
			this.downQueue.addDownResQuest(quest);
		}
	}

	/**
	 * Registers the request in queuedQuests under its URL and replaces any earlier request for
	 * that URL. queuedQuests must already exist.
	 */
	private ResQuest createQuest(String url, long fileSize, String md5, String savepath) {
		ResQuest quest = new ResQuest();
		quest.fileSize = fileSize;
		quest.md5 = md5;
		quest.processCallback = this;
		quest.savepath = savepath;
		quest.url = url;
		this.queuedQuests.put(url, quest);
		return quest;
	}

	private ResQuest findQueued(String url) {
		if (this.queuedQuests == null) {
			return null;
		}
		if (this.queuedQuests.containsKey(url)) {
			return this.queuedQuests.get(url);
		}
		return null;
	}

	private void moveQueuedToMap(Map<String, ResQuest> targetMap, String url) {
		ResQuest quest = this.findQueued(url);
		if (quest != null) {
			targetMap.put(url, quest);
			if (this.queuedQuests != null) {
				this.queuedQuests.remove(url);
			}
		}
	}

	@Override
	public void onReceive(long key, long totalLength, long receiveLength) {

	}

	@Override
	public void onDownSuccess(ResQuest quest) {
		// The entry is removed first so the queuedQuests size checks below no longer count this
		// request.
		synchronized (this.queuedQuests) {
			this.queuedQuests.remove(quest.url);
		}
		synchronized (this.failedQuests) {
			if (this.failedQuests.containsKey(quest.url)) {
				this.failedQuests.remove(quest.url);
			}
		}

		if (this.currentQuest == quest) {
			EventTracker.getInstance().event(AdKeys.EVENT_DOWNLOAD_SUCCESS).send();

			try {

				String md5 = Md5Utils.fileMd5(quest.savepath);

				// A null expected checksum accepts the file as it is.
				if (quest.md5 != null && !quest.md5.equals(md5)) {
					File file = new File(quest.savepath);
					file.delete();

					this.retryQuest(quest);

				} else {

					this.currentQuest = null;
					this.lastSuccessTime = System.currentTimeMillis();
					this.currentDone = true;

					File destDir = CacheDirs.getResDir();
					String destPath = destDir.getAbsolutePath();

					int unzipResult = UnZipper.unzip(quest.savepath, destPath);
					// The temp archive is deleted whatever unzip returned.
					new File(quest.savepath).delete();
					// Only a successful unzip records the URL, so on any other result the next
					// refresh downloads the archive again.
					if (unzipResult == UnZipper.SUCCESS) {
						PrefsHelper.putString(UPAdsSdk.getContext(), AdKeys.PREF_KEY_RES_URL, quest.url);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		} else {
			try {
				File srcFile = new File(quest.savepath);

				if (quest.md5 != null && !quest.md5.equals(Md5Utils.fileMd5(quest.savepath))) {
					
					srcFile.delete();
					this.retryQuest(quest);

				} else {

					File cacheDir = CacheDirs.getCacheDir();

					// The destination is the same path that getCacheFile computes, which is what
					// lets the isCached check in enqueueResource skip this URL later.
					String path = CacheDirs.normalizePath(quest.url);
					File destFile = new File(cacheDir, path);

					String src = srcFile.getAbsolutePath();
					String dest = destFile.getAbsolutePath();

					FileReadUtil.copyFile(src, dest);
					
					srcFile.delete();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Once nothing is left queued, pending failures get a retry. If retryQuest already
			// posted one, this call does nothing.
			if (this.queuedQuests.size() == 0 && this.failedQuests.size() > 0) {
				this.scheduleFailedRetry();
			}
		}
	}

	@Override
	public void onDownFail(Exception error, int statusCode, ResQuest quest) {
		synchronized (this.queuedQuests) {
			this.queuedQuests.remove(quest.url);
		}

		EventTracker.getInstance().event(AdKeys.EVENT_DOWNLOAD_FAIL).send();

		// The first failure records the quest, and schedules the retry when nothing else is queued
		// to do it; from the second on, retryTimes counts up to the configured maximum.
		synchronized (this.failedQuests) {
			if (!this.failedQuests.containsKey(quest.url)) {
				this.failedQuests.put(quest.url, quest);
				if (this.queuedQuests.size() == 0) {
					this.scheduleFailedRetry();
				}
			} else {
				quest.retryTimes++;
				DownloadConfig config = DownloadConfig.getInstance();
				int maxRetryTimes = config.getMaxRetryTimes();
				// For example, if retryTimes is 0 at the first failure and the maximum is 3, the
				// second and third failures raise it to 1 and 2 and reschedule. The fourth raises
				// it to 3, and the request moves from failedQuests back to queuedQuests, where the
				// retry task no longer picks it up.
				if (quest.retryTimes >= maxRetryTimes) {
					
					this.failedQuests.remove(quest.url);
					
					synchronized (this.queuedQuests) {
						this.queuedQuests.put(quest.url, quest);
					}
				} else {
					this.scheduleFailedRetry();
				}
			}
		}
	}

	/**
	 * A checksum mismatch adds the quest to the failed map while it is under the limit, and
	 * schedules the retry when nothing else is queued to do it.
	 */
	private void retryQuest(ResQuest quest) {
		// Unlike onDownFail, the count rises on every mismatch, including the first. Because
		// onDownSuccess already removed the request from both maps, at the limit nothing re-queues
		// it.
		quest.retryTimes++;
		DownloadConfig config = DownloadConfig.getInstance();
		int maxRetryTimes = config.getMaxRetryTimes();
		if (quest.retryTimes < maxRetryTimes) {
			synchronized (this.failedQuests) {
				if (!this.failedQuests.containsKey(quest.url)) {
					this.failedQuests.put(quest.url, quest);
				}
			}
			if (this.queuedQuests.size() == 0) {
				this.scheduleFailedRetry();
			}
		}
	}

	/**
	 * After 5000 ms the task first clears retryTask, so failures in the new pass can post another
	 * retry. It then re-adds every failed request to the DownQueue and starts it. Entries stay in
	 * failedQuests until a later success or the retry limit removes them.
	 */
	private void scheduleFailedRetry() {
		if (this.retryTask == null) {
			final int timeoutMillis = 5000;
			
			this.retryTask = new Runnable() {
				@Override
				public void run() {
					ResourceDownloader.this.retryTask = null;
					synchronized (ResourceDownloader.this.failedQuests) {
						Set<String> failedKeys = ResourceDownloader.this.failedQuests.keySet();
						for (String originKey : failedKeys) {
							ResQuest originQuest = ResourceDownloader.this.failedQuests.get(originKey);
							ResourceDownloader.this.downQueue.addDownResQuest(originQuest);
						}
					}
					ResourceDownloader.this.downQueue.start();
				}
			};

			AdUtils.postDelayed(retryTask, timeoutMillis);
		}
	}
}
