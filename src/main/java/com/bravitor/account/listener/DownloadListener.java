package com.bravitor.account.listener;

import android.net.Uri;

/**
 * Progress and end of the update download.
 */
public interface DownloadListener {

	void onProgress(int progress);

	void onSuccess(Uri uri);

	void onFailed();

	void onCanceled(Uri uri);

}
