/*
 * Feeds a grid of lesson cells. Each item is a map holding a ClassData under "classData" and
 * display values under "display". getView recycles or inflates the cell layout, fills the time and
 * name labels, and tints the cell's rounded background. The border turns highlight red when the
 * cell's lesson id matches any TransferData in the shared selection list, and otherwise stays
 * black.
 */
package calvivo.com.student.tabbar.home.items.schedule.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;
import calvivo.com.student.tabbar.home.items.schedule.model.TransferData;

public class ScheduleComplexAdapter extends BaseAdapter {

    /**
     * Items are Maps with "classData" and "display" entries; getView casts without checks, so
     * another shape throws ClassCastException.
     */
    public List mData;
    /**
     * Holds TransferData objects compared by id, and is read on every getView call.
     */
    public List mSelectedArr;

    private LayoutInflater mInflater = null;

    public ScheduleComplexAdapter(Context context, List data, ArrayList selectedArr) {
        this.mData = data;
        this.mSelectedArr = selectedArr;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view keeps its old stroke and colour, so both are set again below for every
        // position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gridview_complex_item, parent, false);
        }
        Map data = (Map)getItem(position);
        ClassData classData = (ClassData)data.get("classData");
        Map displayData = (Map)data.get("display");

        String timeText = (String)displayData.get("timeText");
        String fontText = (String)displayData.get("fontText");
        // Unboxing requires an Integer under "backgroundColor"; a missing value throws
        // NullPointerException.
        int backgroundColor = (int)displayData.get("backgroundColor");

        RelativeLayout relaView = convertView.findViewById(R.id.relativeLayout);
        TextView label = convertView.findViewById(R.id.textView_time);
        TextView label2 = convertView.findViewById(R.id.textView_name);
        // mutate() gives this view its own drawable state, so setting colour and stroke does not
        // change other cells that share the same background resource.
        GradientDrawable gradientDrawable = (GradientDrawable)relaView.getBackground().mutate();
        gradientDrawable.setColor(backgroundColor);

        boolean isBreak = false;

        for (int i = 0; i < mSelectedArr.size(); i++) {
            TransferData theData = (TransferData)mSelectedArr.get(i);
            if (classData.mData.isEqualToData(theData)) {
                gradientDrawable.setStroke(2, 0xFFFF3A64);
                isBreak = true;
                break;
            }
        }
        // -16777216 is 0xFF000000, opaque black, and it resets the highlight left on a recycled
        // view.
        if (!isBreak) {
            gradientDrawable.setStroke(2, -16777216);
        }
        label.setText(timeText);
        label2.setText(fontText);
        return convertView;

    }
}
