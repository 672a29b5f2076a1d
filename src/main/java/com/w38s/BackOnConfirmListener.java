/*
 * Terms dialog listener that calls the activity's onBackPressed when the user accepts and ignores
 * a decline.
 */
package com.w38s;

import app.dialog.TermsDialog;

class BackOnConfirmListener implements TermsDialog.TermsListener {

	final WebViewActivity activity;

	@Override public void onDeclined() { }

	@Override public void onAccepted() {
		this.activity.onBackPressed();
	}

	BackOnConfirmListener(WebViewActivity activity) {
		this.activity = activity;
	}
}
