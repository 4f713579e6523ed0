/*
 * Shows a dialog pinned to the bottom of the screen that lists, for each student, a header row,
 * then that student's school rows, then an empty row. It builds these rows from a raw list of
 * school maps. setList flattens that list into cells and also keeps a copy of the raw list. The
 * dialog saves that copy in the instance state, and onCreateDialog rebuilds the rows from it after
 * the fragment is recreated. Tapping a row copies the cell's map values into GlobalCode's static
 * session fields and then notifies the registered HomeSchoolCallBack with the tapped position; if
 * no callback is set, taps do nothing.
 */
package calvivo.com.student.tabbar.home.controller;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import code.common.controller.MyJsonParser;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvivo.com.student.R;
import calvivo.com.student.login.controller.LoginBasicActivity;
import calvivo.com.student.tabbar.home.model.HomeSchoolDailogCell;
import calvivo.com.student.tabbar.home.view.HomeSchoolDialogAdapter;

public class HomeSchoolDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Rows handed to the adapter: for each student, a name cell, then one cell per school map,
     * then one cell built with no arguments.
     */
    private List mList;
    /**
     * Copy of the raw list given to setList; this list, not mList, is what survives recreation.
     */
    private ArrayList mSchoolList;
    private ListView mListView;
    private HomeSchoolCallBack mCallBack = null;

    public void setList(List list){
        // A second call clears and refills the same list instance instead of appending to the old
        // rows.
        if (mList != null) mList.clear();
        else mList = new ArrayList();
        mSchoolList = new ArrayList(list);

        List studentList = MyJsonParser.getStudentList(list);
        for (int i = 0; i < studentList.size(); i++) {
            String studentName = (String)studentList.get(i);
            HomeSchoolDailogCell studentCell = new HomeSchoolDailogCell(studentName);
            mList.add(studentCell);

            // Each school map found for this student becomes its own row, directly under the
            // student's name row.
            List schoolList = LoginBasicActivity.findSchoolList(studentName,list);
            for (int j = 0; j < schoolList.size(); j++){
                Map map = (Map) schoolList.get(j);
                HomeSchoolDailogCell schoolCell = new HomeSchoolDailogCell(map);
                mList.add(schoolCell);
            }

            // Closes each student's group, so N students with S schools in total give S + 2N rows.
            HomeSchoolDailogCell homeSchoolDailogCell = new HomeSchoolDailogCell();
            mList.add(homeSchoolDailogCell);
        }
    }

    public void setCallBack(HomeSchoolCallBack callBack){
        this.mCallBack = callBack;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If setList was never called, nothing is saved, and a recreated dialog has no list to
        // rebuild from.
        if (mSchoolList != null) {
            outState.putSerializable("school_list", mSchoolList);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mList is null only on a recreated fragment, so the rows are rebuilt from the saved raw
        // list; a fresh instance that already had setList called skips this step.
        if (mList == null && savedInstanceState != null) {
            setList((List) savedInstanceState.getSerializable("school_list"));
        }
        Dialog dialog = new Dialog(getActivity(), R.style.HomeSchoolDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.home_school_dialog);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Bottom gravity plus full width makes the dialog span the screen width along the bottom
        // edge.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        mListView = dialog.findViewById(R.id.listView);
        // The adapter gets mList itself, so the positions it reports index that same list.
        HomeSchoolDialogAdapter adapter = new HomeSchoolDialogAdapter(getContext(),mList);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Without a callback, the tap neither changes the GlobalCode fields nor notifies anyone.
        if (mCallBack != null) {
            HomeSchoolDailogCell homeSchoolDailogCell = (HomeSchoolDailogCell)adapterView.getItemAtPosition(i);
            // The tapped row's map becomes the app-wide current student and school; later screens
            // read these static GlobalCode fields.
            GlobalCode.studentID = (String) homeSchoolDailogCell.map.get("studentId");
            GlobalCode.studentName = (String) homeSchoolDailogCell.map.get("studentName");
            GlobalCode.studentSex = homeSchoolDailogCell.map.get("sex");
            GlobalCode.companyName = homeSchoolDailogCell.map.get("companyName");
            GlobalCode.schoolName = homeSchoolDailogCell.map.get("schoolName");
            GlobalCode.schoolID = homeSchoolDailogCell.map.get("schoolId");
            GlobalCode.schoolWorkTime = (String) homeSchoolDailogCell.map.get("schoolWorkTime");

            // The callback is notified only after the GlobalCode fields are updated, so it can
            // read the new selection.
            mCallBack.onHomeSchoolClickItem(this,i);
        }
    }
}
