/*
 * Shows the about layout and wires two clicks: the link text starts a view intent for the URL read
 * from resources at click time, leaving the choice of app to the system, and OK finishes the
 * activity so the screen that launched it shows again.
 */
package pl.mirorix.football2012;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the about texts. The link opens R.string.aboutURL in the browser; OK closes the screen.
 */
public class about extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView txtLink = findViewById(R.id.txtLink);
		txtLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewParam) {
				Intent browser = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getResources().getString(R.string.aboutURL)));
				startActivity(browser);
			}
		});

		Button okButton = findViewById(R.id.btnOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View viewParam) {
				finish();
			}
		});
	}
}
