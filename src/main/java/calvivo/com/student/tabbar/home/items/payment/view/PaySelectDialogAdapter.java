/*
 * Supplies a list of payment-method ids to a list view, one row per id. getView inflates
 * listview_pay_select_row only when no recycled row is passed in, then sets the icon and label
 * from the id. Every row is enabled, and a row's id is its position.
 */
package calvivo.com.student.tabbar.home.items.payment.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import calvivo.com.student.R;

public class PaySelectDialogAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    public List<String> mData = null;

    /**
     * The list is kept by reference, not copied, and getView casts each element to String.
     */
    public PaySelectDialogAdapter(Context context, List data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int aPosition) {
        return mData.get(aPosition);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup parent) {
        String aID = (String) getItem(aPosition);

        if (aConvertView == null) {
            aConvertView = this.mInflater.inflate(R.layout.listview_pay_select_row, parent, false);
        }

        ImageView aIcon = (ImageView) aConvertView.findViewById(R.id.imageView_icon);
        TextView aText = (TextView) aConvertView.findViewById(R.id.textView);
        // Only "wechat" and "alipay" set the row; any other id leaves the icon and text the layout
        // or a reused row already had, and a null element throws here.
        if (aID.equals("wechat")) {
            aIcon.setImageResource(R.mipmap.icon64_appwx_logo);
            aText.setText("微信支付");
        } else if (aID.equals("alipay")) {
            aIcon.setImageResource(R.mipmap.icon64_alipay_logo);
            aText.setText("支付宝支付");
        }

        return aConvertView;
    }
}
