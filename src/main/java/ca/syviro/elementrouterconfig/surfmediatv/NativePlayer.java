/*
 * Plays the video at the URI carried in the starting intent's data, in a VideoView with on-screen
 * media controls, and starts playback as soon as the activity is created. The options menu is
 * inflated from menu_native_player, and its settings item is consumed without taking any action.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

public class NativePlayer extends Activity {

	private Uri contentUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_native_player);
		    Intent intent = getIntent();
		    contentUri = intent.getData();
		    VideoView vid = (VideoView)findViewById(R.id.videoView1);
		    vid.setVideoURI(contentUri);
		    vid.setMediaController(new MediaController(this));
		    vid.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_native_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
