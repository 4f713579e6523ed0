/*
 * Feeds the home screen's grid: each HomeItemCell in the list becomes one tile, whose icon and
 * label are chosen by matching the cell's name against fixed keys, with a badge bubble shown only
 * for positive counts. The list is held by reference and is public, so callers can change it
 * directly; the grid shows the changes once the adapter is notified.
 */
package calvivo.com.student.tabbar.home.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.model.HomeItemCell;

public class HomeItemAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * Raw list; every element must be a HomeItemCell, since getView casts it without checking.
     */
    public List mData = null;

    public HomeItemAdapter(Context context, List dataList) {

        mData = dataList;
        this.mInflater = LayoutInflater.from(context);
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
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A layout is inflated only when no recycled tile is given; a reused tile still carries
        // the previous cell's icon, label and badge until they are overwritten below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gridview_home_item, parent, false);
        }

        HomeItemCell cell = (HomeItemCell) getItem(position);

        ImageView icon = convertView.findViewById(R.id.icon);
        TextView title = convertView.findViewById(R.id.textView);
        RelativeLayout layout_badge = convertView.findViewById(R.id.layout_badge);
        TextView badge = convertView.findViewById(R.id.textView_badge);

        // Keys are matched exactly and case-sensitively; a name outside these eight cases falls to
        // default and sets neither icon nor label, so the tile keeps whatever the layout or the
        // recycled view showed.
        switch (cell.name) {
            case "Schedule": //课程表
                icon.setImageResource(R.mipmap.main_icon1);
                title.setText("课 程 表");
                break;
            case "MyClasses": //我的课时
                icon.setImageResource(R.mipmap.main_icon2);
                title.setText("我的课时");
                break;
            case "Homework": //课后作业
                icon.setImageResource(R.mipmap.main_icon3);
                title.setText("课后作业");
                break;
            case "Remark":
                icon.setImageResource(R.mipmap.main_icon4);
                title.setText("成长记录");
                break;
            case "AskForLeave": //请假申请
                icon.setImageResource(R.mipmap.main_icon6);
                title.setText("请假申请");
                break;
            case "Payment": //支付订单
                icon.setImageResource(R.mipmap.main_icon7);
                title.setText("支付订单");
                break;
            case "About":
                icon.setImageResource(R.mipmap.main_icon8);
                title.setText("机构资料");
                break;
            case "ClockInLog": //考勤记录
                icon.setImageResource(R.mipmap.main_icon9);
                title.setText("考勤记录");
                break;
            default:
                break;
        }

        // Example: badge 3 shows the bubble with "3"; badge 0 or any negative value hides it and
        // resets the text to "0", so a recycled tile never keeps an old count.
        if (cell.badge > 0) {

            layout_badge.setVisibility(View.VISIBLE);
            badge.setText(String.valueOf(cell.badge));
        } else {

            layout_badge.setVisibility(View.GONE);
            badge.setText(String.valueOf(0));
        }

        return convertView;
    }
}
