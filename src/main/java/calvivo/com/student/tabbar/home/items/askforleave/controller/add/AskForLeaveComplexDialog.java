/*
 * Shows a grid of classes in a dialog and lets the user toggle classes in or out of a selection
 * list owned by the caller. The constructor keeps that list, onCreate hands it to the adapter, and
 * each tap edits it in place before refreshing the grid and notifying the callback.
 */
package calvivo.com.student.tabbar.home.items.askforleave.controller.add;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.schedule.controller.ScheduleComplexDialog;
import calvivo.com.student.tabbar.home.items.schedule.controller.ScheduleComplexDialogCallBack;
import calvivo.com.student.tabbar.home.items.schedule.model.ClassData;
import calvivo.com.student.tabbar.home.items.schedule.model.TransferData;
import calvivo.com.student.tabbar.home.items.schedule.view.ScheduleComplexAdapter;

public class AskForLeaveComplexDialog extends ScheduleComplexDialog {

    /**
     * Same list object the caller passed in, so additions and removals here are visible to the
     * caller directly.
     */
    public ArrayList mSelectArr;

    public AskForLeaveComplexDialog(Context context, List dataList, ArrayList selectArr, ScheduleComplexDialogCallBack callBack) {
        super(context, dataList, callBack);
        this.mSelectArr = selectArr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_complex_dialog);

        mGridView = findViewById(R.id.gridView);
        // The adapter gets the same selection list that onItemClick edits.
        mAdapter = new ScheduleComplexAdapter(getContext(), mArray, mSelectArr);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map map = (Map) mAdapter.mData.get(position);
        ClassData classData = (ClassData) map.get("classData");

        // toggle the clicked class in the selection
        boolean isExist = false;
        for (Object obj : mSelectArr) {
            TransferData model = (TransferData) obj;
            // Matching uses isEqualToData, not identity, so an equal TransferData created
            // elsewhere still counts as selected.
            if (classData.mData.isEqualToData(model)) {
                mSelectArr.remove(model);
                isExist = true;
                // Leaving the loop right after remove is required, because continuing a for-each
                // over a modified ArrayList throws ConcurrentModificationException.
                break;
            }
        }
        if (!isExist) {
            // With no match the class was unselected, so its data is appended; a second tap
            // removes it again.
            mSelectArr.add(classData.mData);
        }
        mAdapter.notifyDataSetChanged();
        // Fires for both selecting and deselecting, after the list has changed.
        mCallBack.onScheduleComplexDialogItemClick(this, classData);
    }
}
