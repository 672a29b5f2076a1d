/*
 * Privacy policy dialog listener that calls the activity's onBackPressed on rejection and ignores
 * an acceptance.
 */
package com.w38s;

import app.dialog.PolicyDialog;

class BackOnRejectListener implements PolicyDialog.PolicyListener {
	final WebViewActivity activity;

	@Override public void onAccepted() { }

	@Override public void onRejected() {
		this.activity.onBackPressed();
	}

	BackOnRejectListener(WebViewActivity activity) {
		this.activity = activity;
	}
}
