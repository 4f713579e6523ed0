/*
 * Renders the school picker list from HomeSchoolDailogCell rows of three kinds: student name
 * headers, selectable school entries and blank spacers. getItemViewType reports each row's stored
 * type, getViewTypeCount declares three types, and getView inflates one layout per type; together
 * these let ListView recycle views only among rows of the same kind. Only school rows are enabled,
 * so clicks register on them alone.
 */
package calvivo.com.student.tabbar.home.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.model.HomeSchoolDailogCell;

public class HomeSchoolDialogAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * Public and kept by reference; getItemViewType reads type straight from each element.
     */
    public List<HomeSchoolDailogCell> mData = null;

    public HomeSchoolDialogAdapter(Context context, List dataList) {

        mInflater = LayoutInflater.from(context);
        mData = dataList;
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
    public boolean isEnabled(int position) {

        int type = getItemViewType(position);
        // The literal 1 equals kTYPE_SCHOOL; name and spacer rows report disabled, so the list
        // ignores clicks on them.
        if (type != 1) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {

        return mData.get(position).type;
    }

    @Override
    public int getViewTypeCount() {

        // Must exceed every value getItemViewType returns; the cell types are 0, 1 and 2, so they
        // fit.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        HomeSchoolDailogCell cell = (HomeSchoolDailogCell) getItem(position);

        // convertView can be reused without checking its layout, because ListView only hands back
        // a view that was built for the same type.
        switch (type) {
            case HomeSchoolDailogCell.kTYPE_NAME:

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_home_school_row1, parent, false);
                }

                TextView textView = convertView.findViewById(R.id.textView);
                textView.setText(cell.studentName);

                break;
            case HomeSchoolDailogCell.kTYPE_SCHOOL:

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_home_school_row2, parent, false);
                }

                TextView textView_company = convertView.findViewById(R.id.textView_company);
                TextView textView_school = convertView.findViewById(R.id.textView_school);
                ImageView imageView_badge = convertView.findViewById(R.id.imageView_badge);

                // The company and school names are read from fixed map keys.
                textView_company.setText(cell.map.get("companyName"));
                textView_school.setText(cell.map.get("schoolName"));

                String badge = cell.map.get("isShowBadge");

                // Only the exact string "1" shows the badge; "0", any other value or a missing key
                // hides it, which also clears a badge left on a recycled row.
                if (badge != null) {
                    if (badge.equals("1")) {
                        imageView_badge.setVisibility(View.VISIBLE);
                    } else {
                        imageView_badge.setVisibility(View.GONE);
                    }
                } else {
                    imageView_badge.setVisibility(View.GONE);
                }

                break;
            case HomeSchoolDailogCell.kTYPE_SPACE:

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.listview_home_school_row3, parent, false);
                }

                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
