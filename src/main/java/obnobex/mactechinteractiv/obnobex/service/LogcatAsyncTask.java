/*
 * Dumps the logcat buffer to a text file named with the current time on a background thread, then
 * opens a chooser for sending that file by email as an attachment. The constructor picks the
 * folder: the external storage root when it is mounted, otherwise a folder under the app's files
 * directory. The context is held weakly, so if it has been collected the file is still written but
 * no chooser appears.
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

public class LogcatAsyncTask extends AsyncTask {

	/**
	 * Filled with seconds since the epoch; a millisecond time of 1234567 gives "logcat_1234.txt".
	 */
	private static final String LOG_APP_NAME = "logcat_%s.txt";
	private String mPath;
	private final WeakReference<Context> mContext;

	public LogcatAsyncTask(Context context) {
		mContext = new WeakReference<>(context);
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mPath = Environment.getExternalStorageDirectory().toString();
		} else {
			mPath = context.getApplicationContext().getFilesDir().toString() + "/com.radio.rock/";
		}
	}

	@Override
	protected Void doInBackground(Object[] params) {
		File filePath = new File(mPath, String.format(LOG_APP_NAME, System.currentTimeMillis() / 1000L));
		try {
			// Waits for logcat to finish, so the file is complete when the chooser opens.
			Runtime.getRuntime().exec("logcat -v time -d -f " + filePath.getAbsolutePath()).waitFor();
		} catch (IOException | InterruptedException e) {
			// A failure is only printed, and the email intent is still built, so it may point at a
			// missing or partial file.
			e.printStackTrace();
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("vnd.android.cursor.dir/email");
		String to[] = {"feedback.one@mail.example", "feedback.two@mail.example"};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		// the attachment
		ArrayList<Uri> arrayList = new ArrayList<>();
		arrayList.add(Uri.parse("file://" + filePath.getAbsolutePath()));
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);
		// the mail subject
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback info");
		String extraInfo = "VERSION_CODE: 65";
		emailIntent.putExtra(Intent.EXTRA_TEXT, extraInfo);

		// Null once the context has been garbage collected.
		Context context = mContext.get();
		if (context != null) {
			context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
		}
		return null;
	}
}
