/*
 * Carries the forgot-PIN result back to PinEntryDialog. An error becomes an error toast. A sent
 * code first reports the PIN entry as cancelled to the owner's listener, then shows the
 * PIN-edit-not-allowed toast through PinEditBlocker. The sheet itself is not dismissed here, so
 * closing it is left to that listener.
 */
package app.dialog;

import app.webbridge.ToastMaker;

import android.widget.Toast;

class PinForgotCallback implements ForgotPinDialog.ForgotPinListener {
        final PinEntryDialog owner;

        PinForgotCallback(PinEntryDialog owner) {
            this.owner = owner;
        }

        @Override
        public void onError(String message) {
            ToastMaker.make(owner.activity, message, Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
        }

        @Override
        public void onCodeSent(String message) {
            owner.listener.onCancelled(owner);

            new PinEditBlocker(owner.activity)
                .showNotAllowed(message);
        }
    }
