/*
 * Carries five public String fields (an id, a date, content, a pay value and a type), all set
 * together by the constructor; implementing Serializable lets instances be stored in a Bundle or
 * Intent extra.
 */
package calvivo.com.student.tabbar.home.items.payrecord.model;

import java.io.Serializable;

public class TransferData implements Serializable {
    public String mID;
    public String mDate;
    public String mContent;
    public String mPay;
    public String mType;

    public TransferData(String id, String date, String content, String pay, String type) {
        mID = id;
        mDate = date;
        mContent = content;
        mPay = pay;
        mType = type;
    }
}
