package com.w38s;

/**
 * Topping up the balance (site path /akun/deposit).
 */
public class DepositActivity extends BaseActivity {
}
