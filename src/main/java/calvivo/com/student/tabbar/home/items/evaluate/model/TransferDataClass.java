/*
 * Serializable carrier for an ID, name, level and integer type, all set once by the constructor
 * and kept in public, writable fields.
 */
package calvivo.com.student.tabbar.home.items.evaluate.model;

import java.io.Serializable;

public class TransferDataClass implements Serializable {

    public String  mID;
    public String  mName;
    public String  mLevel;
    public int     mType;
    public TransferDataClass(String ID,String name, String level, int type){
        mID = ID;
        mName = name;
        mLevel = level;
        mType = type;
    }
}
