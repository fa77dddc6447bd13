package com.w38s;

/**
 * The contact screen (site path /akun/contact-us).
 */
public class ContactUsActivity extends BaseActivity {
}
