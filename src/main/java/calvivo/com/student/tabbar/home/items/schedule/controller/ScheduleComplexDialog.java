/*
 * Shows a list of items as a grid inside a dialog with a transparent window background. Tapping a
 * cell takes the ClassData stored under "classData" in that adapter entry and passes it, with the
 * dialog, to the callback. Stopping the dialog reports the close through the same callback.
 */
package calvivo.com.student.tabbar.home.items.schedule.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleComplexAdapter;

public class ScheduleComplexDialog extends Dialog implements
        AdapterView.OnItemClickListener {

    protected List mArray;
    protected GridView mGridView;
    protected ScheduleComplexAdapter mAdapter;

    protected ScheduleComplexDialogCallBack mCallBack;

    public ScheduleComplexDialog(Context context, List array, ScheduleComplexDialogCallBack callBack) {
        super(context);
        // The color 0 is fully transparent, so only the dialog layout's own drawing is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mArray = array;
        mCallBack = callBack;

    }

    @Override
    protected void onStop() {
        super.onStop();

        // This runs whenever the dialog stops, so the callback hears about the close however the
        // dialog was dismissed.
        mCallBack.onScheduleComplexDialogClose(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_complex_dialog);


        mGridView = (GridView)findViewById(R.id.gridView);
        mAdapter = new ScheduleComplexAdapter(getContext(), mArray, new ArrayList());
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Each adapter entry is treated as a Map holding a ClassData under "classData". A missing
        // key passes null to the callback.
        Map item = (Map)mAdapter.mData.get(position);
        ClassData classData = (ClassData)item.get("classData");
        mCallBack.onScheduleComplexDialogItemClick(this, classData);

    }

}
