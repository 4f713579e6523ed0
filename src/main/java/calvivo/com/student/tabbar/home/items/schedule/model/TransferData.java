/*
 * Turns one lesson's flat string-to-string map into typed fields for schedule display and
 * transfer. The constructor reads each key through small helpers: integers are parsed with a
 * default of 0, and strings default to null. The comma-separated assistant teacher ids and the
 * JSON-array badge details get their own parsing. Two records count as the same lesson when their
 * ids match. Implementing Serializable lets the record be passed as a whole.
 */
package calvivo.com.student.tabbar.home.items.schedule.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferData implements Serializable {

    public int id;

    public int substituteTeacher;

    public int subjectId;
    public String subjectName;

    public int subjectLevelId;
    public String subjectLevelName;

    public int classId;
    public String className;

    public int classRoomId;
    public String classRoomName;

    public String classStartTime;
    public String classEndTime;

    public int teacherId;
    public String teacherName;

    public int studentId;
    public String studentName;

    public int validWeek;
    public int weekPeriod;

    public int studentClassId;

    public int weekDay;

    public String startTime;
    public String endTime;

    public int classType;

    public int clockInCount;

    public String studentOffworkStatus;

    public String classLeftLessonCount;

    public String studentClassLeftCount;

    public List<String> assistantTeacherIds;

    public String missReAddClassTimeScheduleId;

    public String missReAddStartTime;

    public String missReAddEndTime;

    public List<Map<String, String>> badgeDetail;

    public int classTag;

    public String clockInType;

    public int hideStudentAppLessonCount;

    /**
     * Every key is optional, since an absent key leaves 0 or null, but a present integer key must
     * hold valid decimal text or parseInt throws.
     */
    public TransferData (Map<String, String> rawData) {
        this.id = this.getInt(rawData, "id", 0);
        this.substituteTeacher = this.getInt(rawData, "substituteTeacher", 0);
        this.subjectId = this.getInt(rawData, "subjectId", 0);
        this.subjectName = this.getString(rawData, "subjectName", null);
        this.subjectLevelId = this.getInt(rawData, "subjectLevelId", 0);
        this.subjectLevelName = this.getString(rawData, "subjectLevelName", null);
        this.classId = this.getInt(rawData, "classId", 0);
        this.className = this.getString(rawData, "className", null);
        this.classRoomId = this.getInt(rawData, "classRoomId", 0);
        this.classRoomName = this.getString(rawData, "classRoomName", null);
        this.classStartTime = this.getString(rawData, "classStartTime", null);
        this.classEndTime = this.getString(rawData, "classEndTime", null);
        this.teacherId = this.getInt(rawData, "teacherId", 0);
        this.teacherName = this.getString(rawData, "teacherName", null);
        this.studentId = this.getInt(rawData, "studentId", 0);
        this.studentName = this.getString(rawData, "studentName", null);
        this.validWeek = this.getInt(rawData, "validWeek", 0);
        this.weekPeriod = this.getInt(rawData, "weekPeriod", 0);
        this.studentClassId = this.getInt(rawData, "studentClassId", 0);
        this.weekDay = this.getInt(rawData, "weekDay", 0);
        this.startTime = this.getString(rawData, "startTime", null);
        this.endTime = this.getString(rawData, "endTime", null);
        this.classType = this.getInt(rawData, "classType", 0);
        this.clockInCount = this.getInt(rawData, "clockInCount", 0);
        this.studentOffworkStatus = this.getString(rawData, "studentOffworkStatus", null);
        this.classLeftLessonCount = this.getString(rawData, "classLeftLessonCount", null);
        this.studentClassLeftCount = this.getString(rawData, "studentClassLeftCount", null);

        // The result has three states: null when the key is absent, an empty list for "", and
        // otherwise the comma-split parts kept as strings, so "3,7" gives ["3","7"].
        String assistantTeacherIdsString = this.getString(rawData, "assistantTeacherIds", null);
        if (assistantTeacherIdsString != null) {
            this.assistantTeacherIds = new ArrayList();
            if (!assistantTeacherIdsString.equals("")) {
                String[] parts = assistantTeacherIdsString.split(",");
                for (int i = 0; i < parts.length; i++) {
                    this.assistantTeacherIds.add(parts[i]);
                }
            }
        } else {
            this.assistantTeacherIds = null;
        }

        this.missReAddClassTimeScheduleId = this.getString(rawData, "missReAddClassTimeScheduleId", null);
        this.missReAddStartTime = this.getString(rawData, "missReAddStartTime", null);
        this.missReAddEndTime = this.getString(rawData, "missReAddEndTime", null);

        // An absent key leaves badgeDetail null, while a present key always yields a list,
        // possibly empty, of string maps.
        this.badgeDetail = this.getArray(rawData, "badgeDetail", null);

        this.classTag = this.getInt(rawData, "classTag", 0);
        this.clockInType = this.getString(rawData, "clockInType", null);
        this.hideStudentAppLessonCount = this.getInt(rawData, "hideStudentAppLessonCount", 0);
    }

    /**
     * The value is looked up twice, and the parse uses the first lookup. A present but empty or
     * non-numeric value such as "" or "x" throws NumberFormatException rather than falling back to
     * the default.
     */
    private int getInt (Map<String, String> rawData, String key, int defaultValue) {
        String t = rawData.get(key);
        if (rawData.get(key)!= null)
            return Integer.parseInt(t);
        return defaultValue;
    }

    /**
     * Returning the default only for null keeps an empty string as "", which differs from an
     * absent key.
     */
    private String getString (Map<String, String> rawData, String key, String defaultValue) {
        String s = rawData.get(key);
        if (rawData.get(key) != null)
            return s;
        return defaultValue;
    }

    /**
     * Parses the value as a JSON array of objects and turns each object into a map whose values
     * are coerced to strings with getString. If parsing fails partway, the exception is printed
     * and the maps built so far are returned. For example, an array whose second element is not an
     * object yields a one-element list.
     */
    private List getArray (Map<String, String> rawData, String key, List defaultValue) {
        if (rawData.get(key) != null) {
            String anArrayString = rawData.get(key);
            List newList = new ArrayList();
            try {
                JSONArray tempArray = new JSONArray(anArrayString);
                for (int i = 0; i < tempArray.length(); i++) {
                    JSONObject aJSONObject = tempArray.getJSONObject(i);
                    Map oneMap = new HashMap();
                    Iterator iterator = aJSONObject.keys();
                    while (iterator.hasNext()) {
                        String key1 = (String)iterator.next();
                        String value = aJSONObject.getString(key1);
                        oneMap.put(key1, value);
                    }
                    newList.add(oneMap);
                }
                return newList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return newList;
        }
        return defaultValue;
    }

    /**
     * Compares only the id, so two records with different times or names but the same id are
     * equal. A null argument throws NullPointerException.
     */
    public boolean isEqualToData (TransferData otherData) {
        return this.id == otherData.id;
    }
}
