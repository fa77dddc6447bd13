package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact of the phone book or of the favourite contacts. Phone and number are one field: the
 * favourites set it as the number, the pickers read it as the phone. For a favourite, id is the
 * local row id and uid the server's id (0 until the server has it).
 */
public class ContactItem {
    private String id;
    /**
     * 0 until the server has the favourite.
     */
    private int uid;
    private String name;
    private String number;
    private String photo;
    private long dateAdded;
    /**
     * ContactAdapter highlights a selected row only in selection mode.
     */
    private boolean selected;
    private boolean backup;

    public ContactItem setId(String id) {
        this.id = id;
        return this;
    }

    public ContactItem setUid(int uid) {
        this.uid = uid;
        return this;
    }

    public ContactItem setName(String name) {
        this.name = name;
        return this;
    }

    public ContactItem setNumber(String number) {
        this.number = number;
        return this;
    }

    /**
     * Writes the same field as setNumber.
     */
    public ContactItem setPhone(String phone) {
        return setNumber(phone);
    }

    public ContactItem setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public ContactItem setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
        return this;
    }

    public ContactItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public ContactItem setBackup(boolean backup) {
        this.backup = backup;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPhone() {
        return number;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The entry of the deletion log sent to the server: the local row id and the server's id.
     */
    public JSONObject toJson() {
        try {
            // put with a null value leaves the key out, so a missing id, name or number is omitted
            // from the entry.
            return new JSONObject().put("id", id).put("uid", uid).put("name", name).put("number", number)
                    .put("date_added", dateAdded).put("backup", backup);
        } catch (JSONException e) {
            // The keys are fixed and the values are strings, an int, a long and a boolean, so put
            // does not throw here. The wrapper only meets the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
