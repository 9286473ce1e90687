/*
 * Maps ad resources onto a directory tree in app-private storage. A base directory from the
 * Android context holds resource, cache and temp subdirectories, and each one is created on first
 * request. normalizePath turns a URL or path into a cache-relative path: it keeps host plus path
 * for http(s) URLs, or drops a scheme-like prefix otherwise, then strips leading separators and
 * collapses dot segments. getCacheFile and isCached place that path under the cache directory.
 */
package com.up.ads.filecache;

import com.up.ads.UPAdsSdk;
import com.up.ads.strings.AdKeys;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class CacheDirs {

	private static File getBaseDir() {
		// Mode 0 is Context.MODE_PRIVATE. getDir already creates the directory when it is missing,
		// so the exists check here only covers a later deletion.
		File baseDir = UPAdsSdk.getContext().getDir(AdKeys.CACHE_BASE_DIR_NAME, 0);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		return baseDir;
	}

	public static File getResDir() {
		File baseDir = CacheDirs.getBaseDir();
		File resDir = new File(baseDir, AdKeys.RES_DIR_NAME);
		if (!resDir.exists()) {
			resDir.mkdirs();
		}
		return resDir;
	}

	public static File getCacheDir() {
		File baseDir = CacheDirs.getBaseDir();
		File cacheDir = new File(baseDir, AdKeys.CACHE_DIR_NAME);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public static File getTempDir() {
		File baseDir = CacheDirs.getBaseDir();
		File tempdir = new File(baseDir, AdKeys.TEMP_DIR_NAME);
		if (!tempdir.exists()) {
			tempdir.mkdirs();
		}
		return tempdir;
	}

	/**
	 * Two http(s) URLs that differ only in scheme or query map to the same file, because
	 * normalizePath keeps only host and path.
	 */
	public static File getCacheFile(String url) {
		File dir = CacheDirs.getCacheDir();
		String path = CacheDirs.normalizePath(url);
		return new File(dir, path);
	}

	public static boolean isCached(String url) {
		File cacheFile = CacheDirs.getCacheFile(url);
		return cacheFile.exists();
	}

	protected static String normalizePath(String path) {
		String prefix;
		String relativePath = path;

		if (path.startsWith(AdKeys.HTTP_PREFIX) || path.startsWith(AdKeys.HTTPS_PREFIX)) {
			try {
				URL url = new URL(path);
				relativePath = url.getHost() + url.getPath();
			} catch (Throwable t) {
			}
		} else {
			// Without an http(s) prefix, everything up to the first colon is dropped, so
			// "file:/x/y" becomes "/x/y", and its leading slash is removed below.
			prefix = ":";
			int index = relativePath.indexOf(prefix);
			if (index >= 0) {
				relativePath = relativePath.substring(index + 1);
			}
		}

		prefix = "/";
		String prefix2 = "\\";
		// Strips any mix of leading '/' and '\\' so the result stays relative to the directory it
		// is joined with.
		while (relativePath.startsWith(prefix) || relativePath.startsWith(prefix2)) {
			relativePath = relativePath.substring(1);
		}

		return CacheDirs.resolveSegments(relativePath);
	}

	/**
	 * Splits on '/' only, so backslashes inside the path stay as ordinary characters. Empty and
	 * "." segments are dropped, and ".." pops the previous segment but never climbs above the
	 * start: "a/../../b/./c" yields "b/c".
	 */
	private static String resolveSegments(String path) {
		ArrayList<String> parts = new ArrayList<String>();
		for (String part : path.split("/")) {
			if (part.length() == 0 || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
				continue;
			}
			parts.add(part);
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				builder.append('/');
			}
			builder.append(parts.get(i));
		}
		return builder.toString();
	}
}
