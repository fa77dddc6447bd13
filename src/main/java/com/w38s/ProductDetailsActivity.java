package com.w38s;

/**
 * One product (site path /produk/...; Integer extra "id").
 */
public class ProductDetailsActivity extends BaseActivity {
}
