/*
 * Downloads an issue's document in the background and reports the outcome to an EventListener,
 * forwarding progress to an optional DownloadProgressListener. When requested, and unless a
 * resource flag disables it, fresh issue details are fetched first and the download uses them.
 * Otherwise the passed issue is downloaded as it is. The result string is empty on success and
 * holds the error message otherwise.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang3.StringUtils;

public class DownloadTask extends AsyncTask<Object, Integer, String> {

    private Issue mIssue;
    private String mResult;
    private Callbacks.EventListener mDownloadListener;
    private Callbacks.TaskUpdateListener mTaskUpdateListener;
    private Callbacks.DownloadProgressListener mDownloadProgressListener;
    private int mDownloadMode;

    @Override
    protected String doInBackground(final Object... params) {
        // Argument layout: 0 context, 1 whether to fetch details, 2 the issue, 3 the string passed
        // to getIssueDetails, 4 result listener, 5 progress listener, 6 download mode.
        final Context context = ((Context) params[0]);
        mDownloadListener = (Callbacks.EventListener) params[4];
        mDownloadProgressListener = ((Callbacks.DownloadProgressListener) params[5]);
        mDownloadMode = (int) params[6];

        // The callback publishes (percent, totalSize) and returns isCancelled(), which lets the
        // download stop when the task is cancelled.
        mTaskUpdateListener = new Callbacks.TaskUpdateListener() {
            @Override
            public boolean onProgressUpdate(int progressPercent, int totalSize) {
                publishProgress(progressPercent, totalSize);
                return isCancelled();
            }
        };

        if ((boolean) params[1] && !context.getResources().getBoolean(R.bool.load_issue_first_level)) {
            IssuesController.getIssueDetails(context, (String) params[3], new Callbacks.EventListener() {
                @Override
                public void onSucess(Object data) {
                    if (!isCancelled()) {
                        mIssue = ((Issue) data);
                        // The fetched issue takes the cover of the passed issue before the
                        // download starts.
                        mIssue.setCover(((Issue) params[2]).getCover());
                        mResult = IssuesController.downloadDocument(context, mIssue, mDownloadMode, mTaskUpdateListener);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    mIssue = ((Issue) params[2]);
                    // On a details error the passed issue is kept, so onPostExecute can still read
                    // its id, and the error message becomes the result.
                    mResult = errorMessage;
                }
            }, ((Issue) params[2]).getProdCRC());
        } else {
            if (!isCancelled()) {
                mIssue = ((Issue) params[2]);
                mResult = IssuesController.downloadDocument(context, mIssue, mDownloadMode, mTaskUpdateListener);
            }
        }

        // mResult is read as soon as getIssueDetails returns. It therefore reflects the callbacks
        // only if they run before that call returns.
        return mResult;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mDownloadProgressListener != null && !isCancelled()) {
            // values are [percent, totalSize], and the listener receives the total first.
            mDownloadProgressListener.onProgressUpdate(values[1], values[0], "" + mIssue.getPdfSize(), mIssue.getId());
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mDownloadProgressListener != null) {
            // Position 0 and a null product code are passed, and the flag marks a wrong-password
            // failure.
            mDownloadProgressListener.onProgressFinished(0, null,
                    DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser), mIssue.getId());
        }

        // A null or empty result counts as success.
        if (TextUtils.isEmpty(result)) {
            if (mDownloadListener != null)
                mDownloadListener.onSucess(mIssue);
        } else {
            if (mDownloadListener != null && !isCancelled())
                mDownloadListener.onError(result);
        }
    }

}
