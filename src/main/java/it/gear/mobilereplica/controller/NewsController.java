/*
 * Keeps the locally stored news in step with the database and with the unzipped folders on disk.
 * Each database helper opens its own MRDBAdapter, runs one operation and closes it, so no
 * connection is held between calls. Removing a news also removes its folder files/<tag>, whether
 * the server disabled it, the user deleted it or everything is cleared at logout. A single static
 * reference tracks the background download task, so screens can check whether it still runs and
 * attach a new listener.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.DownloadAllNewsTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * News storage and download. A news lives in the News table and in the folder files/&lt;tag&gt;.
 */
public class NewsController {
	/** Deleted news are kept this long, so that the server does not send them again. */
	private static final long DELETED_NEWS_RETENTION = 30L * 24 * 60 * 60 * 1000;

	/**
	 * Holds only the last launched task: a new launch replaces the reference without touching the
	 * previous task. It is null until the first launch.
	 */
	private static DownloadAllNewsTask sDownloadTask;

	public static List<News> getAllNews(Context context) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		List<News> news = dbAdapter.getAllNews();
		dbAdapter.close();
		return news;
	}

	public static List<News> getArchivedNews(Context context) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		List<News> news = dbAdapter.getArchivedNews();
		dbAdapter.close();
		return news;
	}

	public static List<News> getUnreadNews(Context context) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		List<News> news = dbAdapter.getUnreadNews();
		dbAdapter.close();
		return news;
	}

	public static boolean isNewsRecordPresent(Context context, News news) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		boolean present = dbAdapter.isNewsRecordPresent(news);
		dbAdapter.close();
		return present;
	}

	public static void saveOnDb(Context context, News news) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		dbAdapter.insertIntoNews(news);
		dbAdapter.close();
	}

	/** Removes a news disabled by the server, with its folder. */
	public static boolean deleteNews(Context context, News news) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		boolean deleted = dbAdapter.deleteNews(news);
		dbAdapter.close();
		deleteFolder(context, news);
		return deleted;
	}

	public static boolean markAsRead(Context context, List<News> news) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		boolean updated = dbAdapter.markAsRead(news);
		dbAdapter.close();
		return updated;
	}

	/** Marks the news as deleted by the user now and removes its folder. */
	public static boolean markAsDeleted(Context context, News news) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		// This timestamp is what removeOldNews later compares with its cutoff.
		boolean updated = dbAdapter.markAsDeleted(news, System.currentTimeMillis());
		dbAdapter.close();
		deleteFolder(context, news);
		return updated;
	}

	public static void markAsArchived(Context context, News news) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		dbAdapter.markAsArchived(news);
		dbAdapter.close();
	}

	public static void removeOldNews(Context context) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		// The cutoff is now minus 2,592,000,000 ms (30 days, computed as a long because the
		// product overflows an int), so a news deleted 31 days ago is purged.
		dbAdapter.removeDeletedNewsOlderThanDate(System.currentTimeMillis() - DELETED_NEWS_RETENTION);
		dbAdapter.close();
	}

	/** Removes every news and its folder (logout). */
	public static void clearNews(Context context) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(context);
		// Folders are removed first, because their tags are read from the rows that cleanNewsTable
		// then removes.
		for (News news : dbAdapter.getAllNews())
			deleteFolder(context, news);
		dbAdapter.cleanNewsTable();
		dbAdapter.close();
	}

	/** Removes the unzipped folder of the news, files/&lt;tag&gt;. */
	private static void deleteFolder(Context context, News news) {
		// An empty tag is skipped, so the whole files directory is never the target.
		if (StringUtils.isNotEmpty(news.getTag()))
			Common.deleteRecursive(new File(context.getFilesDir(), news.getTag()));
	}

	public static void launchDownloadTask(Context context, Callbacks.OnDownloadAllNewsListener listener) {
		sDownloadTask = new DownloadAllNewsTask(context);
		sDownloadTask.setOnDownloadAllNewsListener(listener);
		// The thread pool lets the download run beside other AsyncTasks instead of queueing behind
		// them on the serial default.
		sDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static boolean isDownloadTaskRunning() {
		// A task that is still PENDING also counts as running.
		return sDownloadTask != null && sDownloadTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	public static void setDownloadTaskListener(Callbacks.OnDownloadAllNewsListener listener) {
		// Does nothing before the first launch; otherwise a new listener receives the callbacks of
		// the task already launched.
		if (sDownloadTask != null)
			sDownloadTask.setOnDownloadAllNewsListener(listener);
	}
}
