package com.w38s;

/**
 * Editing the profile (app path /in-app/edit-profile).
 */
public class EditProfileActivity extends BaseActivity {
}
