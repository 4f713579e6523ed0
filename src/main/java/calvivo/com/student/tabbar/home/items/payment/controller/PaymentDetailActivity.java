/*
 * Shows one payment order's details in a list and lets the user pay it through a mini program
 * launched by the WeChat SDK or an alipays URL. onCreate reads the TransferData extra and sends
 * the detail request. onStringFinishLoading matches the finished request object and passes the
 * body to parserGet or parserAlipay. parserGet rebuilds the adapter rows and sets up the pay bar,
 * and onClick and onPaySelectClickItem start a payment. After the Alipay page is opened,
 * mIsRefreshInfo makes the next app foreground event reload the detail, so the rows and pay state
 * pick up the new order status.
 */
package calvivo.com.student.tabbar.home.items.payment.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.MyApplication;
import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.payment.model.PaymentDetailCell;
import calvivo.com.student.tabbar.home.items.payment.model.TransferData;
import code.common.model.Connection;

/**
 * Acts as its own click listener for the pay button, its own callback for the pay-method dialog,
 * and a process-wide lifecycle observer, so that foreground events reach onAppForeground.
 */
public class PaymentDetailActivity extends MyAppCompatActivity implements View.OnClickListener, PaySelectCallBack, LifecycleObserver {
    private ListView mListView;
    private CustomAdapter mCustomAdapter;
    private RelativeLayout mRelativeLayoutBar;
    private Button mButtonPay;
    private PaySelectDialog mPaySelectDialog;
    /**
     * Order passed in by the caller; its id goes into both requests, and its status decides
     * whether onClick opens the pay-method dialog.
     */
    private TransferData mReceiveData;
    private ProgressDialog mProgressDialog;
    /**
     * Two separate request objects, so onStringFinishLoading can tell the detail response from the
     * Alipay response by identity.
     */
    private MyHttpRequest mHttpRequestGet, mHttpRequestAlipay;
    /**
     * Bit flags from the last detail response; bit value 2 offers "wechat" and bit value 8 offers
     * "alipay" in onClick.
     */
    private int mHuifuStatus = 0;
    /**
     * Set only after the Alipay page has been opened; onAppForeground reads it and clears it, so
     * the detail is reloaded once per return to the app.
     */
    private boolean mIsRefreshInfo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_payment_detail_list);
        mNavigationBarLeft.setVisibility(View.VISIBLE);
        mNavigationBarTitle.setText("订单详情");

        // Table
        mListView = (ListView) this.findViewById(R.id.listView);
        // Pay bar
        mRelativeLayoutBar = (RelativeLayout) findViewById(R.id.relativeLayout_bar);
        mButtonPay = findViewById(R.id.btn_pay);
        {
            // The pay bar starts collapsed to zero height and invisible, so no pay action shows
            // until parserGet has read the order status.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRelativeLayoutBar.getLayoutParams();
            lp.height = GlobalCode.dpToPx(this, 0);
            mRelativeLayoutBar.setLayoutParams(lp);
            mRelativeLayoutBar.setVisibility(View.INVISIBLE);
        }

        // 接收参数
        Intent intent = this.getIntent();
        // Read before any request is built, because httpRequestGet, httpRequestAlipay and onClick
        // all dereference mReceiveData.
        mReceiveData = (TransferData) intent.getSerializableExtra("TransferData");

        // 填充数据
        List<PaymentDetailCell> list = new ArrayList<>();
        // The list starts empty; parserGet later replaces the contents of mCustomAdapter.mData in
        // place, so the adapter object is never swapped.
        mCustomAdapter = new CustomAdapter(this, list);
        mListView.setAdapter(mCustomAdapter);

        mHttpRequestGet = new MyHttpRequest(this);
        mHttpRequestAlipay = new MyHttpRequest(this);
        mProgressDialog = GlobalCode.newProgressDialog(this);

        // The detail request uses the shared login values from GlobalCode, and the progress dialog
        // stays up until either callback cancels it.
        this.httpRequestGet(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();
        // Cleared before the observer is registered below: adding an observer to an already
        // started process lifecycle delivers ON_START at once, and a false flag keeps that first
        // event from sending a second detail request.
        mIsRefreshInfo = false;

        {
            // One dialog instance is created here and reused on every tap; onClick only refills
            // its method list before showing it.
            mPaySelectDialog = new PaySelectDialog();
            mPaySelectDialog.setCallBack(this);
        }

        GlobalCode.print("PaymentDetailActivity onCreate");
        //  对整个应用程序处于前台还是后台进行检测
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlobalCode.print("~ PaymentDetailActivity onDestroy");
        // Dismisses the dialog and asks both requests to cancel. The observer is also removed from
        // the process-wide lifecycle, because that singleton would otherwise keep this destroyed
        // activity and keep calling onAppForeground on it.
        mProgressDialog.dismiss();
        mHttpRequestGet.requestCancel();
        mHttpRequestAlipay.requestCancel();
        //  取消 对整个应用程序处于前台还是后台进行检测
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    @Override
    public void goBack()
    {
        // Returns RESULT_CANCELED with an intent targeting PaymentListActivity, then finishes with
        // a left-in, right-out slide animation.
        Intent intent = new Intent(this, PaymentListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * 网络 Request
     * @param username
     * @param token
     * @param studentId
     */
    private void httpRequestGet(String username, String token, String studentId)
    {
        // Builds the query from the token, the student id and the order id, and appends it to the
        // order-detail URL; the username argument is not used in the query.
        List<MyHttpParameters> params = new ArrayList<MyHttpParameters>();
        params.add(new MyHttpParameters("token", token));
        params.add(new MyHttpParameters("studentId", studentId));
        params.add(new MyHttpParameters("id", "" + mReceiveData.id));
        mHttpRequestGet.requestString(Connection.kURL_APP_PAY_ORDER_DETAIL + MyHttpParameters.parameterstoString(params));
    }

    /**
     * 网络 Request
     * @param username
     * @param token
     * @param studentId
     */
    private void httpRequestAlipay(String username, String token, String studentId)
    {
        // Same parameters as httpRequestGet, sent to the Alipay request URL through the second
        // request object so the response is routed to parserAlipay.
        List<MyHttpParameters> params = new ArrayList<MyHttpParameters>();
        params.add(new MyHttpParameters("token", token));
        params.add(new MyHttpParameters("studentId", studentId));
        params.add(new MyHttpParameters("id", "" + mReceiveData.id));
        mHttpRequestAlipay.requestString(Connection.kURL_APP_PAY_ORDER_ALIPAY_REQUEST + MyHttpParameters.parameterstoString(params));
    }

    @Override
    public void onStringFinishLoading(MyHttpRequest httpRequest, String data)
    {
        // Both callbacks close the progress dialog first; only the success path dispatches, by
        // comparing the finished request with the two stored ones.
        mProgressDialog.cancel();
        mProgressDialog.hide();
        if (httpRequest.equals(mHttpRequestGet)) {
            this.parserGet(data);
        } else if (httpRequest.equals(mHttpRequestAlipay)) {
            this.parserAlipay(data);
        }
    }

    @Override
    public void onStringFailWithError(MyHttpRequest httpRequest)
    {
        // On failure the dialog is closed and nothing else changes: the rows and the pay bar keep
        // whatever the last successful load set.
        mProgressDialog.cancel();
        mProgressDialog.hide();
    }

    /**
     * 解析
     * @param string
     */
    private void parserAlipay(String string)
    {
        try {
            // A null result from mJsonParser.error ends parsing with no UI change. A missing
            // "data" array throws a JSONException, which is caught below.
            JSONObject json = mJsonParser.error(string);
            if (json == null) {
                return;
            }
            JSONArray addItemJSONArray = json.getJSONArray("data");
            if (addItemJSONArray.length() > 0)
            {
                // 获取内容
                for (int i = 0; i < addItemJSONArray.length(); i++) {
                    JSONObject object = addItemJSONArray.getJSONObject(i);
                    if (object == null) {
                        continue;
                    }

                    Map<String, String> data = new HashMap<>();
                    Iterator<String> iter = object.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        data.put(key, GlobalCode.jsonGetString(object, key, null));
                    }

                    // Each element's qrCode, or an empty string when absent, is put into the
                    // alipays URL, and an ACTION_VIEW intent opens it; one activity start happens
                    // per element of "data".
                    String qrCode = GlobalCode.mapToString(data, "qrCode", "");
                    String url = String.format("alipays://platformapi/startapp?saId=10000007&qrcode=%s", qrCode);
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    this.startActivity(intent);
                    // Arms the refresh, so that returning to this app after paying reloads the
                    // order and shows its new status.
                    mIsRefreshInfo = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析
     * @param string
     */
    private void parserGet(String string)
    {
        try {
            // parserGet follows the same early exit as parserAlipay: a null parse result or a
            // missing "data" array leaves the current rows and bar untouched.
            JSONObject json = mJsonParser.error(string);
            if (json == null) {
                return;
            }
            // Every element of "data" rebuilds the whole row list and the pay bar, so with several
            // elements only the last one stays on screen.
            JSONArray addItemJSONArray = json.getJSONArray("data");
            if (addItemJSONArray.length() > 0)
            {
                // 获取内容
                for (int i = 0; i < addItemJSONArray.length(); i++) {
                    JSONObject object = addItemJSONArray.getJSONObject(i);
                    if (object == null) {
                        continue;
                    }

                    Map<String, String> data = new HashMap<>();
                    Iterator<String> iter = object.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        data.put(key, GlobalCode.jsonGetString(object, key, null));
                    }

                    // Data
                    mHuifuStatus = GlobalCode.mapToInt(data, "huifuStatus", 0);
                    // mHuifuStatus is stored first, so onClick sees the method bits even if a
                    // later step throws. The flat string map then becomes a TransferData that
                    // supplies id, createTime, type, detail, payAmt, status and refundStatus.
                    TransferData transferData = new TransferData(data);

                    List<PaymentDetailCell> tableTitleDatas = new ArrayList<>();
                    List<PaymentDetailCell> cells = new ArrayList<>();
                    List<PaymentDetailCell> payCells = new ArrayList<>();

                    // Map to Table
                    List<Map> coursesDatas = GlobalCode.mapToArray(transferData.detail, "studentClassConbimeBean", new ArrayList<Map>());
                    // Course and product lists come from the nested detail map; studentOrderBean
                    // is a JSON string parsed into a flat map, and without it detail stays empty,
                    // so its amounts read as 0.0.
                    List<Map> productDatas = GlobalCode.mapToArray(transferData.detail, "teachingMaterials", new ArrayList<Map>());
                    HashMap<String, String> detail = new HashMap<>();
                    if (transferData.detail.get("studentOrderBean") != null) {
                        JSONObject detailJson = new JSONObject((String) transferData.detail.get("studentOrderBean"));
                        Iterator<String> detailJsonIter = detailJson.keys();
                        while (detailJsonIter.hasNext()) {
                            String key = detailJsonIter.next();
                            detail.put(key, GlobalCode.jsonGetString(detailJson, key, null));
                        }
                    }
                    // Repayment rows are read from the top-level element map, not from
                    // transferData.detail.
                    List<Map> rentDatas = GlobalCode.mapToArray(data, "repayOrders", new ArrayList<Map>());

                    // Table
                    {
                        PaymentDetailCell cell;

                        cell = new PaymentDetailCell("订单号", transferData.id);
                        tableTitleDatas.add(cell);

                        String orderDateString = GlobalCode.formatDate(transferData.createTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
                        cell = new PaymentDetailCell("订单日期", orderDateString);
                        tableTitleDatas.add(cell);

                        // For types 1, 10 and 11 the total adds the transferred-in course amount
                        // to the order amount; for example amount 100 and changeAmount 20 show
                        // "¥120.00" as the total and "¥20.00" as the transferred-in amount.
                        if (transferData.type == 1 || (transferData.type == 10) || transferData.type == 11) {
                            HashMap<String, String> detailChangeOut = (HashMap<String, String>) GlobalCode.mapToMap(transferData.detail, "changeOutDetail", new HashMap<String, String>());
                            double changeAmount = GlobalCode.mapToDouble(detailChangeOut, "changeAmount", 0.0);
                            double amount = GlobalCode.mapToDouble(detail, "amount", 0.0) + changeAmount;

                            cell = new PaymentDetailCell("总价:", String.format("¥%.2f", amount), "#ffcc00", true);
                            payCells.add(cell);

                            cell = new PaymentDetailCell("课程转入金额:", String.format("¥%.2f", changeAmount), "#00ffcb", false);
                            payCells.add(cell);
                        } else if (transferData.type == 5) {
                            HashMap<String, String> detailChangeOut = (HashMap<String, String>) GlobalCode.mapToMap(transferData.detail, "studentRechargeBean", new HashMap<String, String>());
                            double payAmount = GlobalCode.mapToDouble(detailChangeOut, "payAmount", 0.0);
                            double presentAmount = GlobalCode.mapToDouble(detailChangeOut, "presentAmount", 0.0);

                            cell = new PaymentDetailCell("充值金额:", String.format("¥%.2f", payAmount), "#ffcc00", true);
                            payCells.add(cell);

                            cell = new PaymentDetailCell("赠送金额:", String.format("¥%.2f", presentAmount), "#00ffcb", false);
                            payCells.add(cell);
                        } else if (transferData.type == 12) {
                            HashMap<String, String> detailChangeOut = (HashMap<String, String>) GlobalCode.mapToMap(transferData.detail, "studentDepositBean", new HashMap<String, String>());
                            String startTimeString = GlobalCode.mapToString(detailChangeOut, "startTime", null);
                            String endTimeString = GlobalCode.mapToString(detailChangeOut, "endTime", null);
                            String startTime = GlobalCode.formatDate(startTimeString, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                            String endTime = GlobalCode.formatDate(endTimeString, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");

                            String phaseTime = String.format("%s 至 %s", startTime, endTime);
                            cell = new PaymentDetailCell("合同期", phaseTime);
                            tableTitleDatas.add(cell);

                            double amount = GlobalCode.mapToDouble(detailChangeOut, "amount", 0.0);

                            cell = new PaymentDetailCell("押金金额:", String.format("¥%.2f", amount), "#ffcc00", true);
                            payCells.add(cell);
                        } else {
                            // Any other type shows the plain order amount as the total.
                            double amount = GlobalCode.mapToDouble(detail, "amount", 0.0);

                            cell = new PaymentDetailCell("总价:", String.format("¥%.2f", amount), "#ffcc00", true);
                            payCells.add(cell);
                        }

                        // The balance-used row is added for every type except 5 and 12.
                        if (transferData.type != 5 && transferData.type != 12) {
                            double useBalance = GlobalCode.mapToDouble(detail, "useBalance", 0.0);
                            cell = new PaymentDetailCell("使用充值余额:", String.format("¥%.2f", useBalance), "#00ffcb", false);
                            payCells.add(cell);
                        }

                        // The amount due always closes the pay rows and expects payAmt to hold a
                        // decimal string; parseDouble's NumberFormatException is not a
                        // JSONException, so the catch below does not cover it.
                        double value = Double.parseDouble(transferData.payAmt);
                        cell = new PaymentDetailCell("待支付金额:", String.format("¥%.2f", value), "#ff6b64", false);
                        payCells.add(cell);
                    }

                    // Datas 课程
                    if (coursesDatas != null) {
                        // Each course entry is classified by which bean key is present: classBean,
                        // studentClassBean or studentRentRechargeBean. An entry with none of them
                        // gets empty title and type, with count 0 and priceType 0, so its count
                        // reads "0节".
                        for (Map map : coursesDatas) {
                            // Data
                            String title = "";
                            String type = "";
                            String countString = "";
                            String amountString = "";

                            int priceType = 0;
                            int count = 0;
                            int phaseCount = 0;

                            // For the classBean case, the count and price fields are read straight
                            // from the entry map rather than from a nested JSON string.
                            if (map.get("classBean") != null) {
                                // Data
                                type = "一对一";
                                title = String.format("%s(%s)", map.get("subjectName"), map.get("subjectLevelName"));
                                count = GlobalCode.mapToInt(map, "count", 0);
                                phaseCount = GlobalCode.mapToInt(map, "phaseCount", 0);
                                priceType = GlobalCode.mapToInt(map, "phaseCount", 0);
                                amountString = "" + (String) map.get("realAmount");
                            } else if (map.get("studentClassBean") != null) {
                                // Data detail, studentClassBean
                                HashMap<String, String> detailStudentClassBean = new HashMap<>();

                                {
                                    // studentClassBean arrives as a JSON string, so it is parsed
                                    // into its own map; count, phaseCount, priceType and
                                    // realAmount come from there, not from the entry.
                                    JSONObject detailStudentClassBeanJson = new JSONObject((String) map.get("studentClassBean"));
                                    Iterator<String> detailStudentClassBeanJsonIter = detailStudentClassBeanJson.keys();
                                    while (detailStudentClassBeanJsonIter.hasNext()) {
                                        String key = detailStudentClassBeanJsonIter.next();
                                        detailStudentClassBean.put(key, GlobalCode.jsonGetString(detailStudentClassBeanJson, key, null));
                                    }
                                }

                                // Data
                                if (map.get("className") != null) {
                                    // A class name, when present, is preferred over the
                                    // subject(level) title.
                                    title = "" + (String) map.get("className");
                                } else {
                                    title = String.format("%s(%s)", map.get("subjectName"), map.get("subjectLevelName"));
                                }
                                type = "集体课";
                                count = GlobalCode.mapToInt(detailStudentClassBean, "count", 0);
                                phaseCount = GlobalCode.mapToInt(detailStudentClassBean, "phaseCount", 0);
                                priceType = GlobalCode.mapToInt(detailStudentClassBean, "priceType", 0);
                                amountString = "" + (String) detailStudentClassBean.get("realAmount");
                            } else if (map.get("studentRentRechargeBean") != null) {
                                // Data detail, studentRentRechargeBean
                                HashMap<String, String> detailStudentClassBean = new HashMap<>();

                                {
                                    // The rental bean is parsed the same way, but only count and
                                    // realAmount are read, so priceType stays 0 and the count
                                    // reads as lessons.
                                    JSONObject detailStudentClassBeanJson = new JSONObject((String) map.get("studentRentRechargeBean"));
                                    Iterator<String> detailStudentClassBeanJsonIter = detailStudentClassBeanJson.keys();
                                    while (detailStudentClassBeanJsonIter.hasNext()) {
                                        String key = detailStudentClassBeanJsonIter.next();
                                        detailStudentClassBean.put(key, GlobalCode.jsonGetString(detailStudentClassBeanJson, key, null));
                                    }
                                }

                                // Data
                                title = "" + (String) map.get("rentName");
                                type = "租赁";
                                count = GlobalCode.mapToInt(detailStudentClassBean, "count", 0);
                                amountString = "" + (String) detailStudentClassBean.get("realAmount");
                            }

                            // 次数
                            if (priceType == 0) {
                                // The count label depends on priceType: 0 gives "24节", 1 with
                                // phaseCount 3 and count 24 gives "3期(24节)", 2 gives a bare "24",
                                // and any other value gives "--".
                                countString = String.format("%d节", count);
                            } else if (priceType == 1) {
                                countString = String.format("%d期(%d节)", phaseCount, count);
                            } else if (priceType == 2) {
                                countString = String.format("%d", count);
                            } else {
                                countString = "--";
                            }

                            // Cell
                            PaymentDetailCell cell = new PaymentDetailCell(title, type, String.format("数量：%s", countString), String.format("合计：¥%s", amountString));
                            // Course rows use the four-field cell form that getView binds to the
                            // course, type, count and amount text views.
                            cells.add(cell);
                        }
                    }

                    // Datas 商品
                    if (productDatas != null) {
                        // Product rows are always labelled 商品 and show the raw count with no
                        // priceType formatting.
                        for (Map map : productDatas) {
                            // Data
                            String title = "";
                            String type = "";
                            String countString = "";
                            String amountString = "";

                            int count = 0;

                            title = (String) map.get("teachingMaterialName");
                            type = "商品";
                            count = GlobalCode.mapToInt(map, "count", 0);
                            amountString = "" + (String) map.get("realAmount");

                            countString = String.valueOf(count);

                            // Cell
                            PaymentDetailCell cell = new PaymentDetailCell(title, type, String.format("数量：%s", countString), String.format("合计：¥%s", amountString));
                            cells.add(cell);
                        }
                    }

                    // Datas repayOrders
                    if (rentDatas != null) {
                        // Repayment rows show the paying order id and the amount used in place of
                        // a count and a total.
                        for (Map map : rentDatas) {
                            // Data
                            String title = "";
                            String type = "";
                            String payAmountString = "0.00";
                            String orderString = "--";

                            // A rentId marks a rental. Otherwise classType "1" or "0" selects
                            // one-to-one or group class, and a teachingMaterialId selects a
                            // product. If none of these match, the title and type stay empty.
                            if (map.get("rentId") != null) {
                                title = (String) map.get("rentName");
                                type = "租赁";
                            } else {
                                String classTypeString = GlobalCode.mapToString(map, "classType", null);
                                if (classTypeString != null && classTypeString.equals("1")) {
                                    title = (String) map.get("subjectName") + "(" + (String) map.get("subjectLevelName") + ")";
                                    type = "一对一";
                                } else if (classTypeString != null && classTypeString.equals("0")) {
                                    if (map.get("classId") != null) {
                                        title = (String) map.get("className");
                                    } else {
                                        title = (String) map.get("subjectName") + "(" + (String) map.get("subjectLevelName") + ")";
                                    }
                                    type = "集体课";
                                } else if (map.get("teachingMaterialId") != null) {
                                    title = (String) map.get("teachingMaterialName");
                                    type = "商品";
                                }
                            }

                            // Missing fields fall back to "0.00" for the amount and "--" for the
                            // order id.
                            payAmountString = GlobalCode.mapToString(map, "usePayAmount", "0.00");
                            orderString = GlobalCode.mapToString(map, "studentOrderId", "--");

                            // Cell
                            PaymentDetailCell cell = new PaymentDetailCell(title, type, String.format("订单号：%s", orderString), String.format("金额：¥%s", payAmountString));
                            cells.add(cell);
                        }
                    }

                    // Rows are cleared and rebuilt in a fixed order: title rows, then the
                    // single-int cell and the item rows, then the pay rows.
                    mCustomAdapter.mData.clear();
                    for (Object object1 : tableTitleDatas) {
                        mCustomAdapter.mData.add(object1);
                    }
                    // The single-int cell is added only when there are item rows, so an order with
                    // no courses, products or repayments shows no entry between the title and pay
                    // rows.
                    if (cells.size() > 0) {
                        mCustomAdapter.mData.add(new PaymentDetailCell(1));
                        for (Object object1 : cells) {
                            mCustomAdapter.mData.add(object1);
                        }
                    }
                    for (Object object1 : payCells) {
                        mCustomAdapter.mData.add(object1);
                    }
                    mCustomAdapter.notifyDataSetChanged();

                    // The listener is cleared first, so only status 0 leaves the button clickable;
                    // every other status shows a bar that does nothing on tap.
                    mButtonPay.setOnClickListener(null);
                    // Status 0 shows the bar at 48dp and wires the pay button. Statuses other than
                    // 0, 2, 3 and 4 leave the bar as it was, which after onCreate means collapsed.
                    if (transferData.status == 0) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRelativeLayoutBar.getLayoutParams();
                        lp.height = GlobalCode.dpToPx(this, 48);
                        mRelativeLayoutBar.setLayoutParams(lp);
                        mRelativeLayoutBar.setVisibility(View.VISIBLE);
                        mButtonPay.setOnClickListener(this);
                    } else if (transferData.status == 3 || transferData.status == 4) {
                        // Statuses 3 and 4 show a grey, inactive button.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRelativeLayoutBar.getLayoutParams();
                        lp.height = GlobalCode.dpToPx(this, 48);
                        mRelativeLayoutBar.setLayoutParams(lp);
                        mRelativeLayoutBar.setVisibility(View.VISIBLE);
                        mButtonPay.setTextColor(Color.parseColor("#a1a1a1"));
                        // refundStatus 2 or 4 switches the grey label to the refunded text; any
                        // other value shows the paid text.
                        if (transferData.refundStatus == 2 || transferData.refundStatus == 4) {
                            mButtonPay.setText("已退款");
                        } else {
                            mButtonPay.setText("已支付");
                        }
                    } else if (transferData.status == 2) {
                        // Status 2 shows the order-error label in red and leaves the button inert.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRelativeLayoutBar.getLayoutParams();
                        lp.height = GlobalCode.dpToPx(this, 48);
                        mRelativeLayoutBar.setLayoutParams(lp);
                        mRelativeLayoutBar.setVisibility(View.VISIBLE);
                        mButtonPay.setText("订单出错");
                        mButtonPay.setTextColor(Color.parseColor("#ff6b64"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog opens only while the order passed in by the caller has status 0; this check
        // uses mReceiveData, not the status loaded later.
        if (v.equals(mButtonPay)) {
            if (mReceiveData.status == 0) {
                // Each method appears only when its bit is set; for example mHuifuStatus 10 sets
                // both bit 2 and bit 8 and offers both, while 4 sets neither and shows the
                // payment-request-failed alert.
                if ((mHuifuStatus & 2) == 2 || (mHuifuStatus & 8) == 8) {
                    List<String> list = new ArrayList<>();
                    if ((mHuifuStatus & 2) == 2) {
                        list.add("wechat");
                    }
                    if ((mHuifuStatus & 8) == 8) {
                        list.add("alipay");
                    }

                    FragmentManager fm = this.getSupportFragmentManager();
                    // The tag lookup stops a second tap from showing the same dialog fragment
                    // twice while it is still attached.
                    Fragment fragment = fm.findFragmentByTag("PaySelectDialog");
                    if (fragment == null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        mPaySelectDialog.setList(list);
                        mPaySelectDialog.show(fragmentManager, "PaySelectDialog");
                    }
                } else {
                    GlobalCode.alert(this, "提示", "请求支付失败");
                }
            }
        }
    }

    @Override
    public void onPaySelectClickItem(PaySelectDialog p, String itemType) {
        GlobalCode.print("onPaySelectClickItem:" + itemType);
        if (itemType != null) {
            if (itemType.equals("wechat")) {
                // The mini program page receives the token, student id, order id and an "android"
                // login type as its query string. This path does not set mIsRefreshInfo, so coming
                // back from it does not reload the detail.
                String path = String.format("token=%s&studentId=%s&id=%s&loginType=%s", GlobalCode.token, GlobalCode.studentID, mReceiveData.id, "android");
                // The request is sent through the mIWXAPI held by MyApplication, targeting the
                // release build of the mini program at the given path.
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "MINI_PROGRAM_ORIGINAL_ID"; // 填小程序原始id
                req.path = String.format("pages/payment/payment?%s", path);                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                ((MyApplication) this.getApplication()).mIWXAPI.sendReq(req);
            } else if (itemType.equals("alipay")) {
                // The Alipay route first asks the server for a QR code; parserAlipay then opens
                // the payment page with it.
                this.httpRequestAlipay(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
                mProgressDialog.setMessage("加载中...");
                mProgressDialog.show();
            }
        }
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the whole app returns to the foreground, not when
     * this activity alone starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForeground() {
        GlobalCode.print("onAppForeground");
        // The flag is cleared before the request is sent, so one return from the Alipay page
        // produces exactly one reload.
        if (mIsRefreshInfo) {
            mIsRefreshInfo = false;
            PaymentDetailActivity.this.httpRequestGet(GlobalCode.username, GlobalCode.token, GlobalCode.studentID);
            mProgressDialog.setMessage("加载中...");
            mProgressDialog.show();
        }
    }

    /**
     * The adapter holds a mixed list of PaymentDetailCell rows and picks a layout for each row
     * from its mCellType.
     */
    private class CustomAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        /**
         * parserGet fills and clears this list directly and then calls notifyDataSetChanged.
         */
        public List mData;

        public CustomAdapter(Context context, List data) {
            mData = data;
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
        public int getViewTypeCount() {
            // Must cover every mCellType value in the list; ListView requires getItemViewType to
            // stay within 0 to 3.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Each row's layout type comes from the cell, so recycled views are only handed back
            // to rows of the same type.
            PaymentDetailCell item = (PaymentDetailCell) mData.get(position);
            return item.mCellType;
        }

        // 返回Item的布局View
        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // contentView, when not null, comes from a row of the same type, so reusing it without
            // checking its layout is sound.
            View view = contentView;
            PaymentDetailCell obj = (PaymentDetailCell) this.getItem(position);

            int type = this.getItemViewType(position);
            // Type 0 binds a title and a content text; type 1 only inflates its fixed layout, with
            // no per-row data.
            if (type == 0) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_payment_detail_info_row, parent, false);
                }
                TextView title = (TextView) view.findViewById(R.id.textView_title);
                TextView content = (TextView) view.findViewById(R.id.textView_content);

                title.setText(obj.mTitle);
                content.setText(obj.mContent);
            } else if (type == 1) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_payment_detail_table_title_row, parent, false);
                }
            } else if (type == 2) {
                // Type 2 binds the four texts of a course, product or repayment row.
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_payment_detail_table_info_row, parent, false);
                }
                TextView textView_course = (TextView) view.findViewById(R.id.textView_course);
                TextView textView_type = (TextView) view.findViewById(R.id.textView_type);
                TextView textView_count = (TextView) view.findViewById(R.id.textView_count);
                TextView textView_amount = (TextView) view.findViewById(R.id.textView_amount);
                textView_course.setText(obj.mTitle);
                textView_type.setText(obj.mCourseType);
                textView_count.setText(obj.mCourseCount);
                textView_amount.setText(obj.mCourseAmount);

            } else if (type == 3) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.listview_payment_detail_pay_row, parent, false);
                }
                TextView title = (TextView) view.findViewById(R.id.textView_title);
                TextView amount = (TextView) view.findViewById(R.id.textView_amount);
                View bottom = (View) view.findViewById(R.id.view_bottom);

                title.setText(obj.mTitle);
                amount.setText(obj.mContent);
                // Type 3 colours both texts with mTextColor, which Color.parseColor expects in a
                // form such as "#ffcc00". mIsBorderBottom shows or hides the bottom separator.
                title.setTextColor(Color.parseColor(obj.mTextColor));
                amount.setTextColor(Color.parseColor(obj.mTextColor));
                if (obj.mIsBorderBottom) {
                    bottom.setVisibility(View.VISIBLE);
                } else {
                    bottom.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // All rows are disabled, so the list shows no selection or click feedback; the pay
            // button is the only action.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }
}
