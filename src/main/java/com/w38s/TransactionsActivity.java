package com.w38s;

/**
 * The transaction history (site path /akun/riwayat-transaksi).
 */
public class TransactionsActivity extends BaseActivity {
}
