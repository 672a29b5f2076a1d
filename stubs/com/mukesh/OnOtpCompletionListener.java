// A small working replacement for OtpView's listener (mukeshsolanki/android-otpview-pinview), which no registry here serves.
package com.mukesh;

/** Called once the OtpView holds as many characters as it has items. */
public interface OnOtpCompletionListener {

    void onOtpCompleted(String otp);
}
