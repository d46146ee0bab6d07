/*
 * Background task that downloads the first given URL into test.dat in the app's files directory,
 * logging percentage progress, then reads that file back on the UI thread. If its content with
 * newlines removed is exactly "true", the process exits. The AsyncTask callbacks forward to typed
 * helper methods, casting the raw Object arrays to String arrays.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class DownloadTask extends AsyncTask {

    private final OpenVPNClient vpnClient;

    public DownloadTask(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    protected String downloadFile(String... url) {
        try {
            URL fileUrl = new URL(url[0]);
            URLConnection connection = fileUrl.openConnection();
            connection.connect();
            // This length is the divisor for the percentage below; a server that does not report a
            // length gives -1.
            int contentLength = connection.getContentLength();
            Log.d("ANDRO_ASYNC", new StringBuffer().append("Lenght of file: ").append(contentLength).toString());
            InputStream input = new BufferedInputStream(fileUrl.openStream());
            String dirPath = new StringBuffer().append(vpnClient.getApplicationContext().getFilesDir().getAbsolutePath()).append("/").toString();
            String filePath = new StringBuffer().append(dirPath).append("test.dat").toString();
            OutputStream output = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            long total = 0;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                total += (long) read;
                // The percentage uses long arithmetic before the cast; 512 of 2048 bytes gives
                // 100*512/2048 = 25.
                publishProgress(new String[]{new StringBuffer().append("").append((int) ((100 * total) / ((long) contentLength))).toString()});
                output.write(buffer, 0, read);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
        }
        // Any failure is swallowed and the method returns null on every path, so onPostExecute
        // always receives null.
        return (String) null;
    }

    protected void handleResult(String result) {
        String defValue = (String) null;
        // The decision rests on what readAppFileFor returns for test.dat, with null as the default
        // value.
        if (OpenVPNClient.readAppFileFor(vpnClient, "test.dat", defValue).replace("\n", "").toString().equals("true")) {
            System.exit(0);
            vpnClient.finish();
        }
    }

    protected void logProgress(String... progress) {
        Log.d("ANDRO_ASYNC", progress[0]);
    }

    @Override
    protected Object doInBackground(Object[] urls) {
        return downloadFile((String[]) urls);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] progressUpdate) {
        logProgress((String[]) progressUpdate);
    }
}
