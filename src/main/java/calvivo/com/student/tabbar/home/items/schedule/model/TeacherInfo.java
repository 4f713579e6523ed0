/*
 * Builds a teacher's numeric id and name from a JSON object, reading both values as strings and
 * converting the id to an int.
 */
package calvivo.com.student.tabbar.home.items.schedule.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherInfo {

    public int id;
    public String name;

    public TeacherInfo (JSONObject anObject, JSONArray params) throws JSONException {
        this.id = this.getInt(anObject, "id", 0);
        this.name = this.getString(anObject, "name", null);
    }

    /**
     * A missing key makes getString throw JSONException to the caller, and non-numeric text makes
     * parseInt throw NumberFormatException.
     */
    private int getInt (JSONObject anObject, String key, int defaultValue) throws JSONException {
        String t = anObject.getString(key);
        if (t != null)
            return Integer.parseInt(t);
        return defaultValue;
    }

    private String getString (JSONObject anObject, String key, String defaultValue) throws JSONException {
        String s = anObject.getString(key);
        if (s != null)
            return s;
        return defaultValue;
    }
}
