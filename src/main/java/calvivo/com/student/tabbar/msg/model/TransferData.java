/*
 * Serializable holder for one message entry's id, title, sender, date and read state, all kept as
 * public strings and set once by the constructor.
 */
package calvivo.com.student.tabbar.msg.model;

import java.io.Serializable;

/**
 * 传递数据对象
 */

public class TransferData implements Serializable {
    public String mId;
    public String mTitle;
    public String mFrom;
    public String mDate;
    public String mRead;

    public TransferData(String id, String title,String from, String date, String read){
        mId = id;
        mTitle = title;
        mFrom = from;
        mDate = date;
        mRead = read;
    }
}
