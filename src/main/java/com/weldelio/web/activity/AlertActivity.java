/*
 * Shows a message dialog with the title and HTML content extras of its starting intent; OK opens
 * MainActivity with type 1 and closes the dialog, cancel only closes it.
 */
package com.weldelio.web.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telrilio.web.R;
import com.weldelio.web.util.Utils;

/**
 * 消息提示框：查看详情打开消息列表，我知道了关闭
 */
public class AlertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.alert_title)).setText(intent.getStringExtra("title"));
		// A missing content extra is shown as empty text instead of passing null on.
		String content = intent.getStringExtra("content");
		Utils.setHtmlText((TextView) findViewById(R.id.alert_content),
				content == null ? "" : content);

		findViewById(R.id.alert_dialog_btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(AlertActivity.this, MainActivity.class);
						i.putExtra("type", 1);
						startActivity(i);
						// Finishing after the start leaves MainActivity in its place instead of
						// the dialog.
						finish();
					}
				});
		findViewById(R.id.alert_dialog_btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
