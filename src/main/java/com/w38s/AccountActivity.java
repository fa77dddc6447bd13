package com.w38s;

/**
 * The account screen (site paths /akun/profil and /user/logout).
 */
public class AccountActivity extends BaseActivity {
}
