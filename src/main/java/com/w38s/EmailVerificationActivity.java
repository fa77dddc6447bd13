package com.w38s;

/**
 * Verifying the account's e-mail address (opened by VerificationsActivity with extra "verification_data"): as
 * PhoneVerificationActivity, with the code sent to the address.
 */
public class EmailVerificationActivity extends PhoneVerificationActivity {
    public EmailVerificationActivity() {
        // Set in the constructor, so it holds before any lifecycle method runs.
        type = "email";
    }
}
