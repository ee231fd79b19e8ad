package dratanix.com.applisend;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps log entries in a file of the app's own storage while the vendor server has logging on
 * (AppSettings.bShouldLog), and sends them with the phones data to the vendor server.
 */
public class logHan {
    private static final String MODULE_NAME = "logHan";
    private static final String LOG_FILE_NAME = "applisend.log";
    // Entries may be added from the UI, the call worker and the sending thread at once
    private static final Object oLogLock = new Object();
    private static final Object oSendLock = new Object();

    public void AddToLog(Context ctx, String strModule, String strFunction, int intCode, String strMessage)
    {
        AppSettings settings = new AppSettings(ctx);
        if (!settings.bShouldLog())
            return;

        String strEntry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        strEntry += " " + strModule + "." + strFunction + " (" + String.valueOf(intCode) + "): " + strMessage + "\r\n";
        synchronized (oLogLock) {
            try {
                OutputStream oStream = new FileOutputStream(new File(ctx.getFilesDir(), LOG_FILE_NAME), true);
                oStream.write(strEntry.getBytes("UTF-8"));
                oStream.close();
            } catch (IOException lException) {
            }
        }
    }

    /**
     * Posts the kept entries and the phones data to the vendor server and clears the entries it
     * took. A UI caller gets the work on a thread of its own, so the screen is not held up.
     */
    public void TransmitLogs(final Context ctx, boolean bByUI)
    {
        Runnable sendLogs = new Runnable() {
            @Override
            public void run() {
                AppSettings settings = new AppSettings(ctx);
                if (!settings.bShouldLog())
                    return;

                File file = new File(ctx.getFilesDir(), LOG_FILE_NAME);
                // One sending at a time, so the entries it took are still at the file's start when
                // it clears them
                synchronized (oSendLock) {
                    try {
                        byte[] logBytes = new byte[0];
                        synchronized (oLogLock) {
                            if (file.exists())
                                logBytes = Files.readAllBytes(file.toPath());
                        }
                        dbHan db = new dbHan(ctx, settings.bShouldLog());
                        String strLogData = "Begin Log Data\r\n" + new String(logBytes, "UTF-8") + "End Log Data\r\n" + db.getAllNumbersString();
                        db.close();

                        URL url = new URL("https://vendor-updates.example/cardapp/TransmitLogs/");
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setReadTimeout(95000);
                        urlConnection.setUseCaches(false);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("pk", "PK_PLACEHOLDER");
                        urlConnection.setRequestProperty("aid", settings.ApplicardId());
                        urlConnection.setRequestProperty("aver", String.valueOf(BuildConfig.VERSION_CODE));
                        urlConnection.setRequestProperty("Accept", "text/html");
                        urlConnection.setRequestProperty("Accept-Encoding", "identity");
                        urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
                        urlConnection.setRequestProperty("Connection", "keep-alive");
                        urlConnection.setRequestProperty("Host", "vendor-updates.example");
                        urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                        urlConnection.connect();
                        OutputStream oStream = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream, "UTF-8"));
                        writer.write(strLogData);
                        writer.flush();
                        writer.close();
                        oStream.close();
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && logBytes.length > 0) {
                            // Only the entries that were sent are cleared; ones added meanwhile stay
                            synchronized (oLogLock) {
                                byte[] nowBytes = Files.readAllBytes(file.toPath());
                                OutputStream restStream = new FileOutputStream(file, false);
                                restStream.write(nowBytes, logBytes.length, nowBytes.length - logBytes.length);
                                restStream.close();
                            }
                        }
                    } catch (IOException lException) {
                    }
                }
            }
        };

        if (bByUI)
            new Thread(sendLogs).start();
        else
            sendLogs.run();
    }
}
