package com.w38s;

import app.dialog.PolicyDialog;

class BackOnConfirmListener2 implements PolicyDialog.PolicyListener {
	final WebViewActivity activity;

	@Override public void onAccepted() { }

	@Override public void onRejected() {
		this.activity.onBackPressed();
	}

	BackOnConfirmListener2(WebViewActivity activity) {
		this.activity = activity;
	}
}
