/*
 * Sets up app logging and packages the log files for email. Construction plants a console tree and
 * a file-logging tree in Timber, which write numbered files with timestamped lines, and sets the
 * formatter used by L; the static accessors construct at most one instance. getLogsFile joins
 * every file in the app's files directory whose name ends in a log extension into one text file in
 * external app storage, and emailAllLogs attaches that file to an email intent. readTextFile reads
 * each file and returns whatever text it managed to read.
 */
package ca.welvirix.app.services.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ca.welvirix.app.R;
import ca.welvirix.app.services.models.LogEntry;
import ca.welvirix.app.ui.activity.WelvirixActivity;

import com.michaelflisar.lumberjack.FileLoggingSetup;
import com.michaelflisar.lumberjack.FileLoggingTree;
import com.michaelflisar.lumberjack.L;
import com.michaelflisar.lumberjack.formatter.DefaultLogFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.ConsoleTree;
import timber.log.Timber;

public class LogHelper
{
    public ArrayList<LogEntry> logs;
    private Context context;

    // Singleton
    private static LogHelper mInstance = null;

    /**
     * Same as getInstance but without returning the instance; whichever is called first constructs
     * it.
     */
    public static void Initialize(Context context)
    {
        if (mInstance == null) {
            mInstance = new LogHelper(context);
        }
    }

    public static LogHelper getInstance(Context context)
    {
        if (mInstance == null) {
            mInstance = new LogHelper(context);
        }
        return mInstance;
    }

    /**
     * Timber.plant adds trees without removing earlier ones, so each LogHelper constructed adds
     * another console and file output.
     */
    public LogHelper(Context context)
    {
        this.context = context;

        // Each line is the timestamp to the millisecond, a tab, a bar, the message, a space and a
        // line break; the file size limit is 10 MB.
        FileLoggingSetup fileLoggingSetup = new FileLoggingSetup(context)
                .withMode(FileLoggingSetup.Mode.NumberedFiles)
                .withLogsToKeep(1)
                .withPattern("%d{yyyy-MM-dd HH:mm:ss.SSS}\t|%msg %n")
                .withNumberedFileSizeLimit("10MB");

        Timber.plant(new ConsoleTree(true,true, null));
        Timber.plant(new FileLoggingTree(true, fileLoggingSetup, null));

        // set default log formatter
        L.setLogFormatter(new DefaultLogFormatter(5, true, true));
    }

    public void emailAllLogs(final WelvirixActivity activity)
    {
        File LogsAttachmentTXT = getLogsFile(activity);

        // Attaches a file: URI pointing at the copy getLogsFile has just written.
        Uri attached = Uri.fromFile(LogsAttachmentTXT);

        Intent intent =  new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email app should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT,  activity.getString(R.string.LogsViewController_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.LogsViewController_email_body));
        intent.putExtra(Intent.EXTRA_STREAM, attached);
        // If no app resolves the intent, nothing is started and the method returns silently.
        if (intent.resolveActivity(activity.getActivity().getPackageManager()) != null) {
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.LogsViewController_email_title)), 0);
        }
    }

    /**
     * Gathers every .log file into one text file, welvirix_logs.txt, and returns it.
     */
    public File getLogsFile(WelvirixActivity activity)
    {
        String log = "";

        // getFileStreamPath with an empty name yields the app's internal files directory.
        String path = activity.getApplicationContext().getFileStreamPath("").getAbsolutePath();
        File logFolder = new File(path);

        for(File file : logFolder.listFiles()){
            String filename = file.getName();
            String[] filenameArray = filename.split("\\.");
            // The extension is the text after the last dot: app.log gives log and is kept, while
            // app.log.1 gives 1 and is skipped.
            String extension = filenameArray[filenameArray.length-1];

            //isolating file with only .log extension
            if(extension.equals("log")){
                // Each file is prepended, so the output lists files in reverse of listFiles order,
                // which the platform does not define.
                log = readTextFile(file) + log;
            }
        }

        File LogsAttachmentTXT = null;

        try {

            LogsAttachmentTXT = new File(activity.getExternalFilesDir(null),"welvirix_logs.txt");
            // FileOutputStream truncates, so each call replaces the previous welvirix_logs.txt.
            // getBytes uses the platform default charset.
            try (FileOutputStream fos = new FileOutputStream(LogsAttachmentTXT)) {
                fos.write(log.getBytes());
            }

        }catch (Exception e){
            // A write failure is only printed; the File object is still returned and may point at
            // a missing or partial file.
            e.printStackTrace();
        }
        return LogsAttachmentTXT;
    }

    /**
     * Every line gets a trailing '\n', so CRLF endings become LF and a last line without a newline
     * gains one.
     */
    public static String readTextFile(File file){
        BufferedReader br = null;
        String line = null;
        StringBuilder output = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file yields an empty string rather than an error.
            return output.toString();
        }

        try {
            while ((line = br.readLine()) != null) {
                output.append(line);
                output.append('\n');
            }
        } catch (IOException e) {
            // On a read error, the lines read so far are still returned.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return output.toString();
    }
}
