/*
 * Builds a transfer order from a map of string values, converting each known key into a typed
 * field. Missing keys fall back to defaults: null for text, 0 for numbers, and "0.00" for payAmt.
 * The detail key carries a JSON object string whose top-level entries are copied into the detail
 * map.
 */
package calvivo.com.student.tabbar.home.items.payment.model;

import code.common.other.GlobalCode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 转账数据
public class TransferData implements Serializable {
    public String id;//	订单ID
    public int companyId; //	公司ID
    public int schoolId; //	学校ID
    public int studentId; //	学生ID
    public int type; //	类型
    public int status; //	状态
    public String errorMsg; //	错误信息
    public String payAmt; //	支付金额
    public String paymentId; //	支付单ID
    public int operatorId; //	操作人ID
    public String operatorName; //	操作人姓名
    public String operatorNickName; //	操作人昵称
    public String createTime; //	创建时间
    public String expireTime; //	过期时间
    public String refundTime; //	退款时间
    public int refundStatus; //	退款状态
    public int schoolSeasonId; //	学年ID
    public HashMap detail; //	详情

    public TransferData(Map<String, String> map) {
        id = getString(map, "id", null);
        companyId = getInt(map, "companyId", 0);
        schoolId = getInt(map, "schoolId", 0);
        studentId = getInt(map, "studentId", 0);
        type = getInt(map, "type", 0);
        status = getInt(map, "status", 0);
        errorMsg = getString(map, "errorMsg", null);
        payAmt = getString(map, "payAmt", "0.00");
        paymentId = getString(map, "paymentId", null);
        operatorId = getInt(map, "operatorId", 0);
        operatorName = getString(map, "operatorName", null);
        operatorNickName = getString(map, "operatorNickName", null);
        createTime = getString(map, "createTime", null);
        expireTime = getString(map, "expireTime", null);
        refundTime = getString(map, "refundTime", null);
        refundStatus = getInt(map, "refundStatus", 0);
        schoolSeasonId = getInt(map, "schoolSeasonId", 0);

        // detail is never null; it stays empty when the key is absent or the string is not a valid
        // JSON object.
        String aJson = getString(map, "detail", null);
        detail = new HashMap();
        if (aJson != null) {
            try {
                JSONObject aObject = new JSONObject(aJson);
                Iterator iterator = aObject.keys();
                String aKey;
                while (iterator.hasNext()) {
                    aKey = (String) iterator.next();
                    // Only top-level keys are copied, and each value goes through
                    // GlobalCode.jsonGetString with a null default.
                    detail.put(aKey, GlobalCode.jsonGetString(aObject, aKey, null));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns aDefault only when the key is absent or mapped to null; any present value goes to
     * Integer.parseInt, so "12" gives 12 while "1.5" throws NumberFormatException out of the
     * constructor.
     */
    private int getInt(Map<String, String> map, String aKey, int aDefault) {
        int aType = aDefault;
        String aValue = null;
        aValue = map.get(aKey);
        if (map.get(aKey) != null) {
            aType = Integer.parseInt(aValue);
        }

        return aType;
    }

    /**
     * Returns the mapped string unchanged; only a null lookup yields aDefault.
     */
    private String getString(Map<String, String> map, String aKey, String aDefault) {
        String aValue = aDefault;
        String aCode = null;
        aCode = map.get(aKey);
        if (map.get(aKey) != null) {
            aValue = aCode;
        }
        return aValue;
    }

    private HashMap getMap(Map<String, String> map, String aKey) {
        HashMap aDict = new HashMap();

        return aDict;
    }
}
