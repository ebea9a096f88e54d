package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class Splash extends Activity {
	SharedPreferences prefs;
	ImageView s2;
	ImageView splashLay;
	static int running = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		prefs = getSharedPreferences("arts", MODE_PRIVATE);
		// The flag is static so a second Splash does not queue a second two-second timer while one
		// is pending; it is cleared once the timer fires, or when a Splash that is recreated (for
		// a rotation) hands its timer on to the new one in onDestroy.
		if (running == 0) {
			running = 1;
			handler.sendEmptyMessageDelayed(0, 2000);
		}
	}

	@Override
	protected void onDestroy() {
		if (isChangingConfigurations()) {
			handler.removeMessages(0);
			running = 0;
		}
		super.onDestroy();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			  String userName = prefs.getString("userName", "");
			  // No saved user name goes to Login.
			  if (userName.equals("")) {
				  startActivity(new Intent(Splash.this, Login.class));
            }          	 
            else{          	 
            	startActivity(new Intent(Splash.this, Library.class));
            }
            finish(); 
            running = 0;
		}
	};
}
