/*
 * PIN listener for a server-defined drop-down setting that needs PIN confirmation. The change
 * handler has already selected the new value before the dialog opens. This listener either saves
 * it remotely with the PIN or, on cancel, rebuilds the entries and value from the item's
 * description.
 */
package app.settings;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.PinDialogHelper;

class DropDownConfirmCallback implements PinDialogHelper.PinListener {
    final SettingsFragment fragment;
    final DropDownPreference preference;
    final String key;
    final JSONObject item;
    final Object newValue;
    final boolean refresh;
    final Preference target;

    DropDownConfirmCallback(SettingsFragment fragment, DropDownPreference preference, String key, JSONObject item, Object newValue, boolean refresh, Preference target) {
        this.fragment = fragment;
        this.preference = preference;
        this.key = key;
        this.item = item;
        this.newValue = newValue;
        this.refresh = refresh;
        this.target = target;
    }

    /**
     * With a null callback, saveSettingRemote parses the reply itself and restores the drop-down
     * if the server rejects it.
     */
    @Override
    public void onPinSubmitted(PinDialogHelper dialogHelper, String pin_code) {
        dialogHelper.dismissDialog();
        fragment.saveSettingRemote(preference, key, item, newValue.toString(), pin_code, refresh, null);
    }

    /**
     * applyItemOptions resets the entries and selects the item's defaultValue, undoing the
     * selection made before the prompt.
     */
    @Override
    public void onPinCancelled(PinDialogHelper dialogHelper) {
        try {
            fragment.applyItemOptions(target, item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialogHelper.dismissDialog();
    }
}
