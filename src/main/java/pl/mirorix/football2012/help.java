package pl.mirorix.football2012;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text (R.string.overview) in a scrollable view.
 */
public class help extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
