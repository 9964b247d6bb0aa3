/*
 * Declares an Android Activity subclass with no members, so it keeps Activity's inherited
 * behavior.
 */
package cvc.iselabtot;

import android.app.Activity;

public class TakePicture extends Activity {
}
