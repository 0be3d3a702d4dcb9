/*
 * Processes a list of content ids on a background thread while a horizontal progress dialog counts
 * them off. For each id it looks up the content header and, only when that content is complete,
 * fetches its file through ContentUtil.getFile. Errors on one id are logged and the loop goes on
 * to the next. The constructor shows the dialog at once, so the task belongs on the UI thread and
 * should be executed right after it is created.
 */
package edu.mit.media.ie.shair.emergency_app.thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;

import java.io.IOException;
import java.util.ArrayList;

public class MarkAsReadTask extends AsyncTask<Void, Integer, Void> {

    private final static String TAG = "MarkAsReadTask";

    private final Context context;
    private final ProgressDialog dialog;
    private final ArrayList<ContentId> cids;

    public MarkAsReadTask(final Context context, final ArrayList<ContentId> cids) {
        this.context = context;
        this.cids = cids;

        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.menu_mark_as_read)+"...");
        dialog.setIndeterminate(false); // show progress
        // The maximum is the number of ids, which the last published value, i+1 for the final
        // index, reaches exactly.
        dialog.setMax(cids.size());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.show();
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final int M = cids.size();
        for (int i = 0; i < M; i++) {
            try {
                final ContentId cid = cids.get(i);
                final ContentHeader ch = ContentUtil.getContentHeader(cid);
                // Incomplete contents are skipped but still counted toward progress.
                if (ContentUtil.isContentComplete(ch)) {
                    ContentUtil.getFile(context, cid);
                }
            } catch (final DataNotReadyException e) {
                Log.e(TAG, "data not ready: "+e.toString());
                e.printStackTrace();
            } catch (final IOException e) {
                Log.e(TAG, "failed to get content: "+e.toString());
                e.printStackTrace();
            }

            // Published after every id, including ones that failed or were skipped, so with 3 ids
            // the bar steps 1, 2, 3 and always ends full.
            publishProgress(i+1);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        dialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(final Void param) {
        // Dismisses only if the dialog is still on screen when the loop ends.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
