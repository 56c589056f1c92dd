/*
 * Keeps an ordered list of data fields, with lookups by 0-based position, 1-based position or
 * description, space-joined text summaries, and a clone built from each field's copyOf result.
 */
package za.co.tellalix.bacs.net.data;

import java.util.ArrayList;

public class DataFieldList extends ArrayList<DataField> {

    public DataFieldList() {


    }

    /**
     * Each entry is appended after a space, e.g. " 'a'=1 'b'=t"; an empty list yields "Fields ->
     * none".
     */
    public String getFieldNamesWithValues() {

        String s = "";
        if (this.size() == 0) {
            s = "Fields -> none";
        }

        for (DataField f : this) {

            s += " " + f.toString();
        }
        return s;
    }

    public String getFieldNamesWithValuesShort() {

        String s = "";
        if (this.size() == 0) {
            s = "Fields -> none";
        }

        for (DataField f : this) {

            s += " " + f.toString();
        }
        return s;
    }

    public DataField getFieldByArrayIndex(int index) {

        return this.get(index);
    }

    /**
     * get data field by its index number in the datafield list
     *
     * @param index starting with 1
     * @return the data field
     */
    public DataField getFieldByIndex(int index) {

        // Shifts to 0-based, so index 1 is the first field and index 0 falls out of range.
        return this.get(index - 1);
    }

    @Override
    public DataFieldList clone() {

        // The new list holds each field's copyOf result rather than the original field instances.
        DataFieldList list = new DataFieldList();
        for (DataField f : this) {
            list.add(f.copyOf()); //MUST
        }
        return list;
    }

    public void setOwnerSdoAndNode(int ownerSdo, String node) {

        int index = 1;
        for (DataField f : this) {
            // TODO:  is this needed here?

            index++;
        }
    }

    /**
     * Returns the first match in list order, or null when none matches.
     */
    public DataField getDataFieldByDescription(String description) {

        for (DataField f : this) {
            if (f.getDescription().equals(description)) {
                return f;
            }
        }
        return null;
    }
}
