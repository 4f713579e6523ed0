/*
 * Holds one schedule cell, its parsed lesson record plus display text, colour, touch area and
 * selection flag, defaulting to unselected with no touch area or complex data.
 */
package calvivo.com.student.tabbar.home.items.schedule.model;

import android.graphics.Rect;

import java.util.List;
import java.util.Map;

public class ClassData {
    public TransferData mData;

    public int mComplexType = 0;
    public List mComplexData = null;

    public String mFontText;
    public String mTimeText;
    public int mBackgroundColor;
    public Rect mTouchRect = null;
    public boolean mIsSelected = false;


    /**
     * Parses the raw string map into a TransferData, so any parse error from that constructor
     * surfaces here.
     */
    public ClassData (Map<String, String> rawData) {
        mData = new TransferData(rawData);
        mComplexType = 0;
        mComplexData = null;
        mTouchRect = null;
        mIsSelected = false;
    }
    public ClassData() {

    }
}
