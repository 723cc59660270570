/*
 * The path is handed to execute, and the callback runs on the main thread once the delete is done.
 */
package app.teldarel.a1324445;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one path off the main thread and reports the result back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used, so execute needs at least one.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The callback must not be null, since it is called without a check.
		callback.onDeleteResult(success);
	}
}
