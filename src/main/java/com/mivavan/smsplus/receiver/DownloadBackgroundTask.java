/*
 * Downloads the image at the URL passed as params[0] into the background-photo file for key,
 * publishing percentage progress, then decodes the file and computes a Palette from it on the
 * worker thread. The palette field carries that result to onPostExecute, which runs only after
 * doInBackground returns. On success, a key containing "group," updates the matching Group and any
 * other key updates its NumberOptions row. In both cases the file path and palette colour are
 * stored only when backgroundType is still -1, and then a download-done broadcast is sent.
 */
package com.mivavan.smsplus.receiver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.graphics.Palette;

import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.style.PersonalizedHelper;
import com.mivavan.smsplus.util.FileUtil;
import com.mivavan.util.AsyncTaskCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadBackgroundTask extends AsyncTaskCompat<String, Integer, Boolean> {
    final TaskService service;
    final String key;
    /**
     * Assigned in doInBackground only after decoding succeeds, so when onPostExecute receives true
     * it is always set.
     */
    Palette palette = null;
    DownloadBackgroundTask(TaskService service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection connection = null;

        try {
            // Only the first parameter is read; a malformed URL throws into the catch below and
            // the task yields false.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Any status other than 200 returns false here; the finally block still runs and
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            // getContentLength gives -1 when the server sends no length, so progress is then never
            // published, though the download still completes.
            int totalByteRead = connection.getContentLength();
            in = connection.getInputStream();

            File mFile = FileUtil.createBackgroundPhotoFile(service.getBaseContext(), key);
            out = new FileOutputStream(mFile);

            byte[] buffer = new byte[4096];
            long totalWrited = 0;
            for (; ; ) {
                final int bytesRead = in.read(buffer);
                if (bytesRead == -1)
                    break;
                else if (isCancelled()) {
                    in.close();
                    return false;
                }
                totalWrited += bytesRead;
                if (totalByteRead > 0) {
                    // totalWrited is a long, so the multiplication cannot overflow int: with a
                    // length of 10000, the first 4096-byte read gives 100 * 4096 / 10000 = 40.
                    int percentage = (int) (100 * totalWrited / totalByteRead);
                    publishProgress(percentage);
                }
                out.write(buffer, 0, bytesRead);
            }

            Bitmap bm = BitmapFactory.decodeFile(mFile.getAbsolutePath());

            palette = PersonalizedHelper.getPalette(bm);

            return true;
        } catch (Throwable ex) {
        } finally {
            try {
                if (out != null)
                    out.close();

                if (in != null)
                    in.close();
            } catch (IOException ex) {
            }

            if (connection != null)
                connection.disconnect();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            DbHelper dbHelper = DbHelper.getInstance(service.getBaseContext());
            // For example "group,12" splits into ["group", "12"] and selects group 12; the test
            // uses contains, not startsWith.
            if (key.contains("group,")) {
                try {
                    String[] s = key.split(",");
                    // A key with more or fewer comma-separated parts, such as "group,12,3", stores
                    // nothing.
                    if (s.length == 2) {
                        int id = Integer.parseInt(s[1]);
                        Group g = dbHelper.getGroup(id);
                        // When backgroundType is not -1 the download is not recorded and no
                        // broadcast is sent.
                        if (g.backgroundType == -1) {
                            g.backgroundUrl = FileUtil.createBackgroundPhotoFile(service.getBaseContext(), key).getAbsolutePath();
                            g.paletteColor = PersonalizedHelper.getPaletteColor(palette);
                            dbHelper.updateGroup(g);
                            SmsApp.sendBroadcastDownloadDone(service, g);
                        }
                    }
                } catch (Throwable e) {

                }
            } else {
                // A null result means there are no options for this key, so nothing is stored or
                // broadcast.
                NumberOptions options = DbHelper.getInstance(service.getBaseContext()).getNumberOptions(key);
                if (options != null) {
                    if (options.backgroundType == -1) {
                        options.backgroundUrl = FileUtil.createBackgroundPhotoFile(service.getBaseContext(), key).getAbsolutePath();
                        options.paletteColor = PersonalizedHelper.getPaletteColor(palette);
                        dbHelper.insertOrUpdateNumberOptions(options);
                        SmsApp.sendBroadcastDownloadDone(service, options);
                    }
                }
            }
        }
        super.onPostExecute(result);
    }
}
