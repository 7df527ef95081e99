/*
 * Dumps the device log to a time-stamped text file on a background thread, then opens an email
 * chooser with that file attached.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LogcatAsyncTask extends AsyncTask<Void, Void, Void>
{
    private final WeakReference<Context> mContext;
    private String mPath;
    private static final String LOG_APP_NAME = "logcat_%s.txt";

    public LogcatAsyncTask(Context context) {
        mContext = new WeakReference<>(context);
        // Uses the external storage root when it is mounted, otherwise a subfolder of the app's
        // private files directory.
        mPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                Environment.getExternalStorageDirectory().toString() :
                context.getApplicationContext().getFilesDir().toString() + "/com.patrypassion/";
    }

    @Override
    protected Void doInBackground(Void... voids) {
        new File(mPath).mkdirs();
        // The name uses Unix seconds, e.g. logcat_1234.txt, so each run writes a new file.
        File log=new File(mPath,
                String.format(LOG_APP_NAME, System.currentTimeMillis()/1000L));

        try {
            // -d dumps the current log and exits, and waitFor blocks until that finishes, so the
            // file is complete before it is attached.
            Runtime.getRuntime()
                    .exec("logcat -v time -d -f "+log.getAbsolutePath()).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("vnd.android.cursor.dir/email");
        String to[] = {"developer.one@mail.example", "developer.two@mail.example"};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        ArrayList<Uri> uris = new ArrayList<>();

        uris.add(Uri.parse("file://" + log.getAbsolutePath()));

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback info");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "VERSION_CODE: 2");

        // The Context is held weakly so the task does not keep it alive; if it has been collected,
        // no chooser is shown.
        Context context = mContext.get();

        if (context != null) {
            context.startActivity(Intent.createChooser(sendIntent, "Send Email"));
        }

        return null;
    }
}
