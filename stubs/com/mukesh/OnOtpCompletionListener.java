/* Part of the OtpView stand-in (see OtpView): told once all of the view's characters are typed. */
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
