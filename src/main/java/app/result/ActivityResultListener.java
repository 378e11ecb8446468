package app.result;

import android.content.Intent;

/**
 * Receives an activity result forwarded by its host; returns true when it handled the result.
 */
public interface ActivityResultListener {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
