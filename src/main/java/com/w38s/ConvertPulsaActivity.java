package com.w38s;

/**
 * Converting phone credit to balance (app path /in-app/convert-pulsa).
 */
public class ConvertPulsaActivity extends BaseActivity {
}
