/*
 * Shows the about screen by inflating its layout when the activity is created.
 */
package step.launcher;

import android.app.Activity;
import android.os.Bundle;

//About
public class ActiAbout extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acti_about);
	}
}
