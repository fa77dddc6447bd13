package com.w38s;

/**
 * Placeholder until the ordering branch's screen is in main: a transaction's details (extras "id", "data").
 */
public class TransactionDetailsActivity extends BaseActivity {
}
