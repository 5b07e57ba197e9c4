/*
 * Shows an update dialog built from the starting intent's extras and keeps the apk URL and package
 * name from them. Pressing OK binds DHotelService; once bound, the connection asks the service to
 * download and install the apk, unbinds and closes the dialog. Cancel only closes it.
 */
package com.weldelio.web.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.telrilio.web.R;
import com.weldelio.web.DHotelService;
import com.weldelio.web.util.Utils;

/**
 * 版本更新提示框：立即更新时由 DHotelService 下载并安装
 */
public class UpdateActivity extends Activity {

	private String apkurl;
	private String packagename;

	/**
	 * Used only after OK: the download is started from onServiceConnected, so apkurl and
	 * packagename must already have been read in onCreate before the bind.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			((DHotelService.MyBinder) service).getService().downloadAndInstall(
					apkurl, packagename, getString(R.string.app_name), "", null, true);
			// The binding is needed only for this one call, so it is dropped before the activity
			// finishes.
			unbindService(this);
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_alert_dialog);
		Intent intent = getIntent();
		apkurl = intent.getStringExtra("apkurl");
		packagename = intent.getStringExtra("packagename");
		((TextView) findViewById(R.id.update_alert_title)).setText(intent.getStringExtra("title"));
		String content = intent.getStringExtra("content");
		Utils.setHtmlText((TextView) findViewById(R.id.update_alert_content),
				content == null ? "" : content);

		findViewById(R.id.update_alert_dialog_btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bindService(new Intent(UpdateActivity.this, DHotelService.class),
								connection, BIND_AUTO_CREATE);
					}
				});
		findViewById(R.id.update_alert_dialog_btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
