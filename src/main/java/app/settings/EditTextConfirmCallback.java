/*
 * PIN listener for a server-defined text setting that needs PIN confirmation. The change handler
 * has already written the new text into the preference. This listener either submits that text
 * with the PIN or, on cancel, restores the item's defaultValue text.
 */
package app.settings;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.PinDialogHelper;

class EditTextConfirmCallback implements PinDialogHelper.PinListener {
    final SettingsFragment fragment;
    final EditTextPreference preference;
    final String key;
    final JSONObject item;
    final Object newValue;
    final boolean refresh;
    final Preference target;

    EditTextConfirmCallback(SettingsFragment fragment, EditTextPreference preference, String key, JSONObject item, Object newValue, boolean refresh, Preference target) {
        this.fragment = fragment;
        this.preference = preference;
        this.key = key;
        this.item = item;
        this.newValue = newValue;
        this.refresh = refresh;
        this.target = target;
    }

    /**
     * The text is sent as its toString form, together with the PIN; the fragment handles the reply
     * because no callback is given.
     */
    @Override
    public void onPinSubmitted(PinDialogHelper dialogHelper, String pin_code) {
        dialogHelper.dismissDialog();
        fragment.saveSettingRemote(preference, key, item, newValue.toString(), pin_code, refresh, null);
    }

    /**
     * Restoring from the item description replaces the typed text, so a cancelled change does not
     * stay on screen.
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
