/*
 * Downloads a file over HTTP into the report thread's download path, resuming from a byte offset
 * when one is given, and shows progress on the shared progress bar. doInBackground returns 0 after
 * a complete read and 1 on a bad status, cancellation, exception or out-of-memory. onPostExecute
 * passes url, totalLength and downloaded to the report thread. When progress is shown, it then
 * closes the update dialog on success or switches it to state 2 on failure.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

final class DownloadTask extends AsyncTask {
    final ReportThread owner;
    int totalLength = 0;
    int downloaded = 0;
    String url = null;
    /**
     * When false, no progress bar calls are made, so the task can run without the update dialog.
     */
    boolean showProgress = true;

    public DownloadTask(ReportThread manager, boolean showProgress) {
        this.owner = manager;
        this.showProgress = showProgress;
    }

    private void updateProgress(Integer... values) {
        if (this.showProgress) {
            // progressBar is a report thread field filled in by the update dialog, so a
            // progress-showing task needs that dialog built first.
            this.owner.progressBar.setProgress(values[0].intValue());
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        long received = 0L;
        InputStream input = null;
        FileOutputStream output = null;
        HttpClient client = null;
        this.url = (String) params[0];
        // Three parameters mean resume: url, bytes already saved and the known total. With one
        // parameter both stay 0 and the Range header asks for bytes=0-.
        if (params.length == 3) {
            this.downloaded = (Integer) params[1];
            this.totalLength = (Integer) params[2];
        }
        try {
            HttpGet get = new HttpGet(this.url);
            client = new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            // Ask the server to continue from the already downloaded offset
            get.setHeader("RANGE", "bytes=" + this.downloaded + "-");
            HttpResponse response = client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200 && statusCode != 206) {
                return 1;
            }
            // 206 continues the file from the offset asked for; 200 sends it whole from the start
            received = statusCode == 206 ? this.downloaded : 0L;
            output = new FileOutputStream(ReportThread.getDownloadPath(this.url), true);
            // Opening in append mode and then truncating to received keeps exactly the resumed
            // prefix. A 206 after 1000 saved bytes keeps 1000 bytes, while a 200 truncates to 0
            // and rewrites the file.
            output.getChannel().truncate(received);
            long contentLength = response.getEntity().getContentLength();
            boolean lengthKnown = contentLength > 0L;
            // With a known length the total is offset plus remaining, e.g. 1000 + 4000 = 5000;
            // otherwise it keeps the non-positive content length as is.
            this.totalLength = (int) (lengthKnown ? received + contentLength : contentLength);
            if (this.showProgress) {
                this.owner.progressBar.setMax(this.totalLength);
            }
            input = response.getEntity().getContent();
            byte[] buffer = new byte[4096];
            // Cancellation is checked once per 4096-byte chunk, so a cancel takes effect at the
            // next read.
            while (!isCancelled()) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
                output.flush();
                // Without a known length, received and downloaded are not advanced and no progress
                // is shown.
                if (lengthKnown) {
                    received += (long) read;
                    this.downloaded = (int) received;
                    updateProgress(this.downloaded);
                }
            }
            // A read cut short by cancel(true) returns 1, the same as a failure.
            return isCancelled() ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } catch (OutOfMemoryError e) {
            return 1;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (client != null) {
                // Shutting down the connection manager here releases the client's connections on
                // every exit path.
                client.getConnectionManager().shutdown();
            }
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground never returns null, and AsyncTask skips onPostExecute for cancelled
        // tasks, so this runs for every task that finished normally.
        if (result != null) {
            ReportThread.onDownloadFinished(this.owner, this.url, this.totalLength, this.downloaded);
            if (this.showProgress) {
                try {
                    if (((Integer) result).intValue() == 0) {
                        this.owner.updateDialog.cancel();
                    } else {
                        ReportThread.setDialogState(this.owner, 2);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected final void onProgressUpdate(Object... progress) {
        updateProgress((Integer[]) progress);
    }
}
