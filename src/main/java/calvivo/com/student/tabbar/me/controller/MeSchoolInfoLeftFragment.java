/*
 * Shows one school's contact details and location, using the school id and name passed in the
 * hosting activity's intent. A request with the token, student id and school id fetches the
 * record, and the reply fills the text views and places a map marker. Each text view starts as
 * "--" and keeps it for any field the reply lacks, while numbers that were received are
 * underlined. Tapping a number makes sure the CALL_PHONE permission is granted, asking for it if
 * needed, then shows a dialog that places the call. Map lifecycle events are forwarded to
 * MeSchoolInfoLeftMap.
 */
package calvivo.com.student.tabbar.me.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import code.common.controller.MyFragment;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import code.common.model.Connection;

public class MeSchoolInfoLeftFragment extends MyFragment {

    private View mView;
    private String mReceiveId;
    private String mReceiveName;
    private TextView mTextViewSchoolName;
    private TextView mTextViewPhone;
    private TextView mTextViewTelephone;
    private TextView mTextViewAddress;
    private MyHttpRequest mHttpRequest;
    private ProgressDialog mProgressDialog;
    private MeSchoolInfoLeftMap mMap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept so onActivityCreated can look up its children.
        mView = inflater.inflate(R.layout.fragment_me_schoolinfo_left, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views, the request object, the dialog and the intent extras are set up here, and
        // httpRequest depends on all of them, so a reload from the activity only works after this
        // has run.
        mTextViewSchoolName = mView.findViewById(R.id.textView_schoolName);
        mTextViewPhone = mView.findViewById(R.id.textView_phone);
        mTextViewTelephone = mView.findViewById(R.id.textView_telephone);
        mTextViewAddress = mView.findViewById(R.id.textView_address);
        mTextViewSchoolName.setText("--");
        mTextViewPhone.setText("--");
        mTextViewTelephone.setText("--");
        mTextViewAddress.setText("--");
        mHttpRequest = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(getActivity());
        // The extras come from MeSchoolActivity's onItemClick: the id selects the school to
        // request and the name is shown as its title.
        mReceiveId = getActivity().getIntent().getStringExtra("id");
        mReceiveName = getActivity().getIntent().getStringExtra("name");

        mTextViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission already granted the dialog opens at once; otherwise a
                // request is made and onRequestPermissionsResult opens the dialog on grant.
                boolean isOpen = isPermissionOpen(android.Manifest.permission.CALL_PHONE, kMY_PERMISSIONS_REQUEST_CALL_PHONE);
                if (isOpen) {
                    alertCall(mTextViewPhone.getText().toString());
                }
            }
        });

        mTextViewTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOpen = isPermissionOpen(android.Manifest.permission.CALL_PHONE, kMY_PERMISSIONS_REQUEST_CALL_TELEPHONE);
                if (isOpen) {
                    alertCall(mTextViewTelephone.getText().toString());
                }
            }
        });

        // The map gets the same saved state and root view, and this fragment's pause, resume and
        // destroy calls are forwarded to it below.
        mMap = new MeSchoolInfoLeftMap();
        mMap.onCreate(savedInstanceState, getContext(), mView);
        httpRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the fragment if a request is still
        // outstanding.
        mProgressDialog.dismiss();
        mMap.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMap.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.onResume();
    }

    //=============================================================================
    //  request
    //=============================================================================
    public void httpRequest() {
        // Public so MeSchoolInfoActivity can reload on each tab switch; every call sends a new
        // request and shows the dialog again.
        httpRequest(GlobalCode.username, GlobalCode.token, GlobalCode.studentID, mReceiveId);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();
    }

    private void httpRequest(String username, String token, String studentID, String id) {
        List<MyHttpParameters> parameters = new ArrayList<>();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentID));
        parameters.add(new MyHttpParameters("id", id));
        mHttpRequest.requestString(Connection.kURL_COMPANY_SCHOOL_GET + MyHttpParameters.parameterstoString(parameters));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest request, String string) {
        mProgressDialog.cancel();
        mProgressDialog.hide();
        parser(string);
    }

    @Override
    public void onStringFailWithError(MyHttpRequest request) {
        mProgressDialog.cancel();
        // On failure the placeholders or the last loaded values stay on screen.
        mProgressDialog.hide();
    }

    //=============================================================================
    //  parser
    //=============================================================================
    private void parser(String string) {
        try {
            // A null result from mJsonParser.error leaves the views untouched.
            JSONObject json = mJsonParser.error(string);
            if (json != null) {
                JSONArray dataArray = json.getJSONArray("data");
                if (dataArray.length()>0) {
                    // Only the first element of data is read.
                    JSONObject json2 = dataArray.getJSONObject(0);
                    String telNum1 = getString(json2, "telNum1");
                    String telNum2 = getString(json2, "telNum2");
                    String address = getString(json2, "address");
                    telNum1 = telNum1 != null ? telNum1.toString() : "--";
                    telNum2 = telNum2 != null ? telNum2.toString() : "--";
                    address = address != null ? address.toString() : "--";
                    // The title is the name passed in by the list screen, not a field of the
                    // reply.
                    mTextViewSchoolName.setText(mReceiveName);
                    mTextViewPhone.setText(telNum1);
                    mTextViewTelephone.setText(telNum2);
                    mTextViewAddress.setText(address);

                    // the placeholder literal is only assigned when the field was missing
                    if (telNum1 != "--") {
                        mTextViewPhone.getPaint().setFlags (Paint. UNDERLINE_TEXT_FLAG );
                    }
                    if (telNum2 != "--") {
                        mTextViewTelephone.getPaint().setFlags (Paint. UNDERLINE_TEXT_FLAG );
                    }

                    String latitude = getString(json2, "latitude");
                    String longitude = getString(json2, "longitude");
                    // The marker is placed only when both coordinates are present. A coordinate
                    // that is not numeric throws NumberFormatException, which the catch below
                    // handles.
                    if (latitude != null && longitude != null) {
                        double temp0 = Double.parseDouble(latitude.toString());
                        double temp1 = Double.parseDouble(longitude.toString());
                        // Example: latitude "31.2" and longitude "121.5" put a marker at 31.2,
                        // 121.5 labelled with the school name and the address, which may be "--".
                        mMap.setMarker(temp0, temp1, mReceiveName, address);
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private String getString(JSONObject json, String key) throws JSONException {
        // Returns null for an absent key or a JSON null value, letting the caller substitute "--".
        return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
    }

    private void alertCall(String msg) {
        // Only null or empty text is skipped.
        if (msg == null || msg.equals("")) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage(msg);
        alert.setNegativeButton("取消", null);
        alert.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // ACTION_CALL dials straight away rather than opening the dialer, which is why
                    // CALL_PHONE is required; any failure to start the call is only logged.
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + msg));
                    startActivity(call);
                } catch (Exception e) {
                    GlobalCode.print(e.toString());
                }
            }

        });
        // Together with the key listener, which consumes the back and search keys, this leaves the
        // two buttons as the only way to close the dialog.
        alert.setCancelable(false);
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);
            }

        });
        alert.show();
    }

    /**
     * Separate request codes tell onRequestPermissionsResult which of the two numbers was tapped.
     */
    private final int kMY_PERMISSIONS_REQUEST_CALL_PHONE = 0x111;
    private final int kMY_PERMISSIONS_REQUEST_CALL_TELEPHONE = 0x112;

    /**
     * Below API level M permissions are granted at install, so this returns true; from M on, a
     * denied permission starts a request through this fragment, whose answer arrives in
     * onRequestPermissionsResult, and false is returned.
     */
    public boolean isPermissionOpen(String permission, int requestCode) {
        boolean isOpen = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                isOpen = false;
                requestPermissions(new String[]{permission}, requestCode);
            }
        }

        return isOpen;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, or a denial does nothing; on grant
        // the number is read again from its text view, so the latest loaded value is used.
        switch (requestCode) {
            case kMY_PERMISSIONS_REQUEST_CALL_PHONE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                } else {
                    alertCall(mTextViewPhone.getText().toString());
                }
                break;
            case kMY_PERMISSIONS_REQUEST_CALL_TELEPHONE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                } else {
                    alertCall(mTextViewTelephone.getText().toString());
                }
                break;
        }
    }
}
