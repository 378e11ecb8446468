/*
 * Implements ActivityResultListener, taking request code, result code and result intent.
 */
package app.result;

import android.content.Intent;

public class ActivityResultHandler implements ActivityResultListener {
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		throw null;
	}
}
