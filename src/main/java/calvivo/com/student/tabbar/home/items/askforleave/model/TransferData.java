/*
 * Builds one leave-request record from a flat string map, such as one already parsed from a JSON
 * response. The "studentOffworkSublist" entry is itself JSON text: each array element is flattened
 * into its own string map and kept in studentOffworkSublist. Each element's "status" is tallied
 * per value, and the tallies decide the request's overall status. Numeric fields go through
 * getInt, so non-numeric text for those keys throws NumberFormatException from the constructor.
 */
package calvivo.com.student.tabbar.home.items.askforleave.model;

import code.common.other.GlobalCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferData implements Serializable {

    public int studentId;
    public String reason;
    public int studentOffworkId;
    public String createTime;
    public String webCreatorName;
    public String studentName;
    /**
     * Each element is a Map<String, String> for one sub-item, in the JSON array's order. Values
     * come from GlobalCode.jsonGetString with a null default.
     */
    public ArrayList studentOffworkSublist; //Map<String, String> studentOffworkSublist
    public int status; //0:审批中 1:部分同意 2:同意 3:拒绝 4:撤销

    public TransferData(Map<String, String> data) {
        this.studentId = getInt(data, "studentId",0);
        this.reason = getString(data, "reason",null);
        this.studentOffworkId = getInt(data, "studentOffworkId",0);
        this.createTime = getString(data, "createTime",null);
        this.webCreatorName = getString(data, "webCreatorName",null);
        this.studentName = getString(data, "studentName",null);
        this.studentOffworkSublist = new ArrayList();

        // When the key is absent the sub-list stays empty and all tallies stay zero.
        String studentOffworkSublistText = getString(data, "studentOffworkSublist",null);

        int count = 0;
        int status0 = 0,status1 = 0,status2 = 0,status3 = 0,status4 = 0;

        //统计各子项状态的数量
        if (studentOffworkSublistText != null) {
            // A JSONException partway through keeps the sub-items and counts gathered before it.
            // The overall status is then derived from that partial set.
            try {
                JSONArray jsonArray = new JSONArray(studentOffworkSublistText);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonOBJ = jsonArray.getJSONObject(i);
                    Map<String, String> subdata = new HashMap<String, String>();

                    Iterator<String> iterator = jsonOBJ.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = GlobalCode.jsonGetString(jsonOBJ, key, null);
                        subdata.put(key, value);
                    }

                    int status = getInt(subdata, "status",0);

                    // A status outside 0..4 still increments count but no bucket. The "sum equals
                    // count" tests below then fail for that request.
                    switch (status) {
                        case 0:{
                            status0++;
                            break;
                        }

                        case 1:{
                            status1++;
                            break;
                        }

                        case 2:{
                            status2++;
                            break;
                        }

                        case 3:{
                            status3++;
                            break;
                        }

                        case 4:{
                            status4++;
                            break;
                        }
                    }

                    count++;

                    this.studentOffworkSublist.add(subdata);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //status = 0:审批中 1:部分同意 2:同意 3:拒绝 4:撤销
        this.status = 0;

        // The branches are checked in order. For example, sub-statuses {1,2,3} give 2 because at
        // least one is agreed and none is pending. {3,3} gives 3 and {4,4} gives 4. {0,2} gives 1.
        // A mix such as {3,4} matches no branch and keeps the default 0. An empty list also ends
        // as 0.
        if (status0 == 0 && (status1+status2+status3+status4 == count) && status1+status2 > 0)
            this.status = 2;
        else if (count > 0 && status0 == 0 && (status1+status2+status3+status4 == count) && status1+status2+status4==0)
            this.status = 3;
        else if (count > 0 && status0 == 0 && (status1+status2+status3+status4 == count) && status1+status2+status3==0)
            this.status = 4;
        else if (status0 >0 && (status1+status2+status3+status4 > 0))
            this.status = 1;
        else if (status0 == count && (status1+status2+status3+status4 == 0))
            this.status = 0;

    }

    /**
     * Falls back to defaultValue only when the key is missing or maps to null. Any present value
     * must parse as an int, or parseInt throws.
     */
    private int getInt(Map<String, String> data, String key, int defaultValue){

        int value = defaultValue;
        if (data.get(key) != null)
            value = Integer.parseInt(data.get(key));

        return value;
    }

    /**
     * Returns the mapped value whenever it is non-null, including an empty string. Otherwise it
     * returns defaultValue.
     */
    private String getString(Map<String, String> data, String key, String defaultValue){

        String value = defaultValue;
        if (data.get(key) != null)
            value = data.get(key);

        return value;
    }
}
