/*
 * PIN listener for the app-PIN switch: a submitted PIN goes to saveSwitchSetting, which flips the
 * switch only after the server accepts it.
 */
package app.settings;

import androidx.preference.SwitchPreferenceCompat;

import app.checkout.PinDialogHelper;

class PinAppConfirmCallback implements PinDialogHelper.PinListener {
    final SettingsFragment fragment;
    final SwitchPreferenceCompat preference;

    PinAppConfirmCallback(SettingsFragment fragment, SwitchPreferenceCompat preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public void onPinSubmitted(PinDialogHelper dialogHelper, String pin_code) {
        dialogHelper.dismissDialog();
        fragment.saveSwitchSetting(preference, pin_code);
    }

    /**
     * Nothing to restore on cancel, because the switch was never toggled.
     */
    @Override
    public void onPinCancelled(PinDialogHelper dialogHelper) {
        dialogHelper.dismissDialog();
    }
}
