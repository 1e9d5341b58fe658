/*
 * Queues one issue page image with the system DownloadManager and records it in DBSavedIssues, one
 * AsyncTask per page. doInBackground builds the target path under Pictures/.issuestore/<dirName>,
 * saves the database row before enqueueing, and returns the path. onPostExecute counts finished
 * tasks in SharedPreferences and, when the count equals pageCount, sets the downloading flag to
 * false and shows a success toast. The count reflects enqueued downloads, not completed files,
 * since DownloadManager performs the transfer separately.
 */
package io.valralor.android.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.issues.IssuesActivity;
import io.valralor.android.controllers.saved.DBSavedIssues;

import java.io.File;

public class ImageDownloader extends AsyncTask<String, Integer, String> {
    private final Context context;
    /**
     * Page count of the issue; the shared counter must reach exactly this value for completion to
     * be reported.
     */
    private final int pageCount;
    private String thePath = "";

    private static final String TAG = "ImageDownloader";

    public ImageDownloader(Context context, int pageCount) {
        this.context = context;
        this.pageCount = pageCount;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Expected params: [0] image URL, [1] file name without extension, [2] id, [3] title, [4]
        // issue id, [5] directory name. Fewer than six entries throw
        // ArrayIndexOutOfBoundsException.
        String dirName = params[5];

        // The dot-prefixed folder is created up front; the mkdirs result is not checked.
        File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),File.separator+".issuestore"+File.separator+dirName);

        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        Log.d(TAG, "doInBackground: myDir.path = " + myDir.getAbsolutePath());
        DownloadManager dm;
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(params[0]);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        String imageName = params[1];

        // Any network except roaming; the file is saved as <imageName>.jpg whatever the source
        // format.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("Downloading")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,File.separator+".issuestore"+File.separator+dirName+File.separator+imageName+".jpg");

        String id = params[2];
        String title = params[3];
        String issueId = params[4];
        // The page number is the segment after the first hyphen with ".png" removed, so
        // ".../issue-12.png" gives "12". A URL with no hyphen throws
        // ArrayIndexOutOfBoundsException.
        String pageNumber = params[0].split("-")[1].replace(".png", "");

        // Same location as the DownloadManager destination, built as an absolute string for the
        // database row.
        thePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + ".issuestore"+File.separator+dirName + File.separator + imageName + ".jpg";

        Log.d(TAG, "doInBackground: thePath = " + thePath);

        boolean inserted = DBSavedIssues.getInstance(context).save(imageName, DBSavedIssues.TYPE_PAGE, id, title, issueId, pageNumber, thePath);

        // A failed insert is reported only as a toast posted to the UI thread, and only when the
        // context is an IssuesActivity; the download is still enqueued.
        if (!inserted && context instanceof IssuesActivity){
            ((IssuesActivity)context).runOnUiThread(()->Toast.makeText(context,context.getString(R.string.error_occurred),Toast.LENGTH_SHORT).show());
        }
        dm.enqueue(request);
        return thePath;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
        // Trace with pageCount 3: the first two tasks store 1 and 2. The third computes 3, equal
        // to pageCount, so it sets the flag false and shows the toast instead of storing the
        // count.
        int num = prefs.getInt(Constants.PREF_KEY_CURRENTLY_DOWNLOADED_ISSUES, 0);
        num++;
        if (num == pageCount) {
            prefs.edit().putBoolean(Constants.PREF_KEY_IS_ISSUE_CURRENTLY_DOWNLOADING, false).apply();
            Toast.makeText(context, context.getString(R.string.issue_saved_successfully), Toast.LENGTH_SHORT).show();
        } else {
            prefs.edit().putInt(Constants.PREF_KEY_CURRENTLY_DOWNLOADED_ISSUES, num).apply();
        }
    }
}
