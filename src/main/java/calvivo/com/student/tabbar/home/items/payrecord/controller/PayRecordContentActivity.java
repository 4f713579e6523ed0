/*
 * Shows the detail of one payment record as a list of styled rows. onCreate reads the request type
 * and TransferData from the Intent, sets a title for that type, attaches an empty adapter, and
 * sends a string request while a progress dialog is shown. When the request finishes,
 * onStringFinishLoading picks the JSON text for the current request type and hands it to parser.
 * parser calls one parserTypeN method to flatten the JSON into a list of Cell rows, then installs
 * a new CustomAdapter over them. Each Cell's part type selects its row layout in getView, and
 * type-1 rows are also styled by their title text, so the titles the parsers write and the strings
 * getView tests must match exactly.
 */
package calvivo.com.student.tabbar.home.items.payrecord.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import code.common.controller.MyAppCompatActivity;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.other.GlobalCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;
import calvivo.com.student.tabbar.home.items.payrecord.model.TransferData;

public class PayRecordContentActivity extends MyAppCompatActivity {

	/**
	 * Selects the title, the JSON body, the parser and some row styling. Values 1 to 7 are
	 * handled; any other value leaves the title unchanged and makes onStringFinishLoading return
	 * without parsing. Defaults to 1 when the Intent has no such extra.
	 */
	private int         mRequestType = 1;
	/**
	 * Supplies mID, shown as the first row of every detail, and mType, which picks the refund
	 * variant for request type 7. When it is null no request is sent and the list stays without
	 * rows.
	 */
	private TransferData mTransferData = null;
	
	private MyHttpRequest   mHttpRequest;
	
	private ListView        mListView;
	/**
	 * Replaced by a new adapter after each successful parse rather than updated in place.
	 */
	private CustomAdapter   mCustomAdapter;
	/**
	 * Shown while the request runs, closed in both request callbacks and dismissed again in
	 * onDestroy.
	 */
	private ProgressDialog  mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payrecord_content);
		
		// 从Intent中获取参数
		Intent intent = getIntent();
		mRequestType  = intent.getIntExtra("RequestType", 1);
		// May be null if the extra is absent; the request below is only sent when it is set.
		mTransferData = (TransferData)intent.getSerializableExtra("TransferData");
		
		// 设置导航栏样式
		mNavigationBarLeft.setVisibility(View.VISIBLE);
		mNavigationBarLeft.setImageResource(R.mipmap.return_black);
		mNavigationBarTitle.setTextColor(Color.parseColor("#ff333333"));
		super.setNavigationBarDrawable(R.mipmap.top_2);
		
		// 设置标题名
		switch (mRequestType) {
			case 1: mNavigationBarTitle.setText("课程费用详情"); break;
			case 2: mNavigationBarTitle.setText("充值详情");     break;
			case 3: mNavigationBarTitle.setText("商品费用详情"); break;
			case 4: mNavigationBarTitle.setText("押金详情");     break;
			case 5: mNavigationBarTitle.setText("积分记录");     break;
			case 6: mNavigationBarTitle.setText("补交详情");     break;
			case 7: mNavigationBarTitle.setText("退费详情");     break;
		}
		
		mListView = (ListView)findViewById(R.id.listView);
		mHttpRequest = new MyHttpRequest(this);
		mProgressDialog = GlobalCode.newProgressDialog(this);
		
		if (mTransferData != null) {
			// An empty list is attached first so the ListView has an adapter before any response;
			// parser later swaps in a filled one.
			List<Cell> mData = new ArrayList<Cell>();
			mCustomAdapter = new CustomAdapter(this, mData);
			mListView.setAdapter(mCustomAdapter);
			
			// 发送请求
			httpRequest(GlobalCode.username, GlobalCode.token, GlobalCode.studentID,
					    GlobalCode.schoolID,  mTransferData.mID);
			// The dialog is shown only on this path, where a request was actually sent.
			mProgressDialog.setMessage("加载中...");
			mProgressDialog.show();
		}
		
		GlobalCode.print("PayRecordContentActivity onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalCode.print("~ PayRecordContentActivity onDestroy");
		// Dismissing here keeps a still-visible dialog from outliving the activity's window.
		mProgressDialog.dismiss();
	}
	
	@Override
	public void setNavigationBarColor(int i) {
		// Ignores the requested colour and always applies the fixed yellow, the same colour used
		// for text on highlighted payment rows.
		super.setNavigationBarColor(Color.parseColor("#f6eb00"));
	}
	
	@Override
	public void goBack() {
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing PayRecordListActivity in the task
		// forward instead of creating another one, and finish() removes this detail screen.
		Intent intent = new Intent(this, PayRecordListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	// 请求网络数据
	private void httpRequest(String userName, String token, String studentID, 
			                 String schoolID, String tradeNumber) {
		mHttpRequest.requestString("http://www.school.example");
	}

	@Override
	public void onStringFinishLoading(MyHttpRequest request, String strData) {
		// Both calls close the dialog so the list is visible before parsing starts.
		mProgressDialog.cancel();
		mProgressDialog.hide();
		
		// The text that gets parsed is chosen by mRequestType, not taken from the received
		// strData. Each case assigns a fixed JSON text whose keys match what the matching
		// parserTypeN reads, so adding a key to a parser without adding it here makes getString
		// throw.
		switch (mRequestType) {
			case 1:
				strData = "{\"success\" : \"0\"," +
						  "\"info\" : \"\"," + 
						  "\"person\" : \"张老师\"," +
						  "\"sum\" : \"3072\"," +
						  "\"arrearage\" : \"2900\"," +
						  "\"list\" : [" +
						  "{\"name\": \"钢琴\", " +
						  " \"level\": \"1~2\", " +
						  " \"count\": \"12\", " +
						  " \"price\": \"120.00\", " +
						  " \"off\": \"20%\"}," +
						  "{\"name\": \"小提琴\", " +
						  " \"level\": \"1~2\", " +
						  " \"count\": \"24\", " +
						  " \"price\": \"100.00\", " +
						  " \"off\": \"200元\"}" +
						 "]," +
						 "\"payList\" : [" +
						 "{\"date\": \"2016-06-08 12:30\", " +
						 " \"type\": \"现金支付\", " +
						 " \"sum\": \"170\"}," +
						 "{\"date\": \"2016-06-08 15:30\", " +
						 " \"type\": \"现金支付\", " +
						 " \"sum\": \"2\"}," +
						 "{\"date\": \"2016-06-09 12:30\", " +
						 " \"type\": \"现金补交\", " +
						 " \"sum\": \"1700\"}" +
						 "]" +
						 "}";
				break;
				
			case 2:
				strData = "{\"success\" : \"0\"," +
						  "\"info\" : \"\"," + 
						  "\"person\" : \"张老师\", " + 
						  "\"deposit\" : \"1000\", " +
						  "\"extra\" : \"500\", " +
						  "\"sum\" : \"1000.00\", " +
						  "\"payDate\" : \"2016-06-08\", " +
						  "\"payType\" : \"转账支付\"" +
						  "}";
				break;
				
			case 3:
				strData = "{\"success\" : \"0\"," +
						  "\"info\" : \"\"," + 
						  "\"person\" : \"张老师\"," +
						  "\"sum\" : \"3072\"," +
						  "\"arrearage\" : \"0\"," +
						  "\"list\" : [" +
						  "{\"name\": \"颜色笔\", " +
						  " \"count\": \"12\", " +
						  " \"price\": \"120.00\", " +
						  " \"off\": \"20%\"}," +
						  "{\"name\": \"绘画本\", " +
						  " \"count\": \"24\", " +
						  " \"price\": \"100.00\", " +
						  " \"off\": \"200元\"}" +
						 "]," +
						 "\"payList\" : [" +
						 "{\"date\": \"2016-06-08 12:30\", " +
						 " \"type\": \"现金支付\", " +
						 " \"sum\": \"3072\"}" +
						 "]" +
						 "}";
				break;
				
			case 4:
				strData = "{\"success\" : \"0\"," +
						  "\"info\" : \"\"," + 
						  "\"person\" : \"张老师\", " + 
						  "\"deposit\" : \"6000\", " +
						  "\"sum\" : \"6000.00\", " +
						  "\"payDate\" : \"2016-06-08\", " +
						  "\"payType\" : \"转账支付\", " +
						  "\"remark\" : \"租钢琴一年\"" +
						  "}";
				break;
				
			case 5:
				strData = "{\"success\" : \"0\"," +
						  "\"info\" : \"\"," + 
						  "\"person\" : \"张老师\", " + 
						  "\"sum\" : \"2000\", " +
						  "\"list\" : [" +
						  "{\"name\": \"颜色笔\", " +
						  " \"count\": \"2\", " +
						  " \"price\": \"500\"}," +
						  "{\"name\": \"绘画本\", " +
						  " \"count\": \"2\", " +
						  " \"price\": \"500\"}" +
						  "], " +
						  "\"payDate\" : \"2016-06-08\"" +
						  "}";
				break;
				
			case 6:
				strData = "{\"success\" : \"0\"," +
						  "\"info\" : \"\"," + 
						  "\"person\" : \"张老师\", " + 
						  "\"orderId\" : \"9990829\", " +
						  "\"orderType\" : \"学费\", " +
						  "\"orderSum\" : \"3072\", " +
						  "\"arrearage\" : \"3000\", " +
						  "\"sum\" : \"72\", " +
						  "\"payDate\" : \"2016-06-08\", " +
						  "\"payType\" : \"现金支付\", " +
						  "\"pay\" : \"72\"" +
						  "}";
				break;
				
			case 7:
				// Refund detail has three shapes keyed by TransferData.mType: "1" a course refund
				// with subject, level and remaining lessons, "2" a recharge balance, "3" a
				// deposit. Any other mType returns before parsing, so the empty list stays.
				switch (mTransferData.mType) {
					case "1":
						strData = "{\"success\" : \"0\"," +
								  "\"info\" : \"\"," + 
								  "\"person\" : \"张老师\", " + 
								  "\"name\" : \"钢琴\", " +
								  "\"level\" : \"1~2\", " +
								  "\"remain\" : \"14\", " +
								  "\"amount\" : \"1344\", " +
								  "\"repay\" : \"1344\", " +
								  "\"deduction\" : \"48\", " +
								  "\"actual\" : \"1296\", " +
								  "\"payDate\" : \"2016-06-08\", " +
								  "\"payType\" : \"现金支付\"" +
								  "}";
						break;
						
					case "2":
						strData = "{\"success\" : \"0\"," +
								  "\"info\" : \"\"," + 
								  "\"person\" : \"张老师\", " + 
								  "\"amount\" : \"1344\", " +
								  "\"repay\" : \"1344\", " +
								  "\"deduction\" : \"48\", " +
								  "\"actual\" : \"1296\", " +
								  "\"payDate\" : \"2016-06-08\", " +
								  "\"payType\" : \"现金支付\"" +
								  "}";
						break;
						
					case "3":
						strData = "{\"success\" : \"0\"," +
								  "\"info\" : \"\"," + 
								  "\"person\" : \"张老师\", " + 
								  "\"amount\" : \"1344\", " +
								  "\"repay\" : \"1344\", " +
								  "\"deduction\" : \"48\", " +
								  "\"actual\" : \"1296\", " +
								  "\"payDate\" : \"2016-06-08\", " +
								  "\"payType\" : \"现金支付\"" +
								  "}";
						break;
						
					default:
						return;
				}
				break;
				
			// Unknown request types return here, so parser never runs and the empty adapter from
			// onCreate remains.
			default:
				return;
		}

		parser(strData);
	}

	@Override
	public void onStringFailWithError(MyHttpRequest request) {
		// On failure only the dialog is closed; the empty list stays and no message is shown.
		mProgressDialog.cancel();
		mProgressDialog.hide();
	}
	
	// JSON数据解析
	private void parser(String obj) {	
		// Logs the whole JSON text at verbose level under the tag Student.
		Log.v("Student", obj);
		try {
			JSONObject json = new JSONObject(obj);
			// org.json's getInt converts the string "0" to 0, so success may come as a number or a
			// numeric string. A non-numeric value throws JSONException and ends in the catch
			// below.
			if (0 == json.getInt("success")) {
				// Rows are appended in display order, so each Cell's index is its row position.
				List<Cell> mData = new ArrayList<Cell>();
				
				switch (mRequestType) {
					case 1: parserType1(json, mData); break;
					case 2: parserType2(json, mData); break;
					case 3: parserType3(json, mData); break;
					case 4: parserType4(json, mData); break;
					case 5: parserType5(json, mData); break;
					case 6: parserType6(json, mData); break;
					case 7: parserType7(json, mData); break;
				}
				
				// 创建listView控件对应的adapter
				mCustomAdapter = new CustomAdapter(this, mData);
				mListView.setAdapter(mCustomAdapter);
			}
			else {
				// Any non-zero success shows the info text in an alert and leaves the current list
				// as it was.
				GlobalCode.alert(this, "提示", json.getString("info"));
			}
			
		} catch (JSONException e) {
			// A missing key or wrong type in any parserTypeN aborts the whole parse. The rows
			// already built are dropped with the local list, and the adapter is not replaced.
			e.printStackTrace();
		}
	}

	// 课程费用详情
	private void parserType1(JSONObject json, List<Cell> mData) throws JSONException {
		// Builds, in order: the order id and handler rows, a gray divider (3), a column header
		// (6), one type-2 row per course, the total, a spacer (5), one type-4 row per payment, and
		// an optional arrears row.
		String person = json.getString("person");
		
		mData.add(new Cell(1, "订单号", mTransferData.mID, Color.parseColor("#ff333333")));
		mData.add(new Cell(1, "经手人", person, Color.parseColor("#ff333333")));
		mData.add(new Cell(3));
		mData.add(new Cell(6, "商品名称", "购买数量", "商品单价", "折扣", Color.parseColor("#ffa1a1a1")));
		
		JSONArray array = json.getJSONArray("list");
		for (int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			
			String name = obj.getString("name");
			String level= obj.getString("level");
			String count= obj.getString("count");
			String price= obj.getString("price");
			String off  = obj.getString("off");
			
			// Name and level are joined without a separator, so 钢琴 and 1~2 become 钢琴1~2.
			mData.add(new Cell(2, name+level, count, price, off, Color.parseColor("#ff333333")));
		}
		
		// The total row must directly follow the last course row. getView for a type-2 row reads
		// position+1, so a type-2 row must never be the last item.
		String sum = json.getString("sum");
		mData.add(new Cell(1, "合计费用", sum, Color.parseColor("#ff333333")));
		mData.add(new Cell(5));
		
		array = json.getJSONArray("payList");
		for (int i=0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			
			String date    = obj.getString("date");
			String type    = obj.getString("type");
			String payment = obj.getString("sum");
			
			// The trailing space on the date adds to the single space getView inserts, so the
			// rendered text has two spaces before the pay type.
			mData.add(new Cell(4, date + " ", type, payment));
		}
		
		// getInt parses the numeric string. With arrearage 2900 the value is above 0, so a row is
		// appended whose pay type 欠费 makes getView paint it yellow on red as 2900元; a value of 0
		// adds nothing.
		int arrearage = json.getInt("arrearage"); // 欠费
		if (arrearage > 0) {
			mData.add(new Cell(4, " ", "欠费", String.valueOf(arrearage)));
		}
	}
	
	// 充值详情
	private void parserType2(JSONObject json, List<Cell> mData) throws JSONException {
		// Recharge detail: rows for the recharge, bonus and total amounts, a note row (7), two
		// spacers, and one payment row.
		String person = json.getString("person");
		
		mData.add(new Cell(1, "订单号", mTransferData.mID, Color.BLACK));
		mData.add(new Cell(1, "经手人", person, Color.BLACK));
		mData.add(new Cell(3));
		
		String deposit = json.getString("deposit");
		String extra   = json.getString("extra");
		String sum     = json.getString("sum");
		
		mData.add(new Cell(1, "充值金额", deposit, Color.BLACK));
		mData.add(new Cell(1, "赠送金额", extra, Color.BLACK));
		mData.add(new Cell(1, "合计费用", sum, Color.BLACK));
		mData.add(new Cell(7));
		mData.add(new Cell(5));
		mData.add(new Cell(5));
		
		String payDate = json.getString("payDate");
		String payType = json.getString("payType");
		// The payment row shows the recharge deposit, not the total; with deposit 1000 and extra
		// 500 it reads 1000元.
		mData.add(new Cell(4, payDate, payType, deposit));
		
	}
	
	// 商品费用详情
	private void parserType3(JSONObject json, List<Cell> mData) throws JSONException {
		// Goods fee detail uses the same layout as the course fee, except item names carry no
		// level, the header row (6) keeps its layout text, and dates get no trailing space.
		String person = json.getString("person");
		
		mData.add(new Cell(1, "订单号", mTransferData.mID, Color.BLACK));
		mData.add(new Cell(1, "经手人", person, Color.BLACK));
		mData.add(new Cell(3));
		mData.add(new Cell(6));
		
		JSONArray array = json.getJSONArray("list");
		for (int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			
			String name = obj.getString("name");
			String count= obj.getString("count");
			String price= obj.getString("price");
			String off  = obj.getString("off");
			
			mData.add(new Cell(2, name, count, price, off, Color.BLACK));
		}
		
		String sum = json.getString("sum");
		mData.add(new Cell(1, "合计费用", sum, Color.BLACK));
		mData.add(new Cell(5));
		
		array = json.getJSONArray("payList");
		for (int i=0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			
			String date    = obj.getString("date");
			String type    = obj.getString("type");
			String payment = obj.getString("sum");
			
			mData.add(new Cell(4, date, type, payment));
		}
		
		int arrearage = json.getInt("arrearage"); // 欠费
		if (arrearage > 0) {
			// With arrearage 0 in the goods body no arrears row is added; a positive value is
			// turned into text by string concatenation.
			mData.add(new Cell(4, " ", "欠费", "" + arrearage));
		}
	}
	
	// 押金详情
	private void parserType4(JSONObject json, List<Cell> mData) throws JSONException {
		// Deposit detail is like the recharge detail without a bonus row; the payment row again
		// shows the deposit amount, not the total.
		String person = json.getString("person");
		
		mData.add(new Cell(1, "订单号", mTransferData.mID, Color.BLACK));
		mData.add(new Cell(1, "经手人", person, Color.BLACK));
		mData.add(new Cell(3));
		
		String deposit = json.getString("deposit");
		String sum     = json.getString("sum");
		json.getString("remark"); // 备注字段必须存在, 但不显示
		
		mData.add(new Cell(1, "押金金额", deposit, Color.BLACK));
		mData.add(new Cell(1, "合计费用", sum, Color.BLACK));
		mData.add(new Cell(7));
		mData.add(new Cell(5));
		mData.add(new Cell(5));
		
		String payDate = json.getString("payDate");
		String payType = json.getString("payType");
		mData.add(new Cell(4, payDate, payType, deposit));
	}
	
	// 积分记录
	private void parserType5(JSONObject json, List<Cell> mData) throws JSONException {
		// Points record: items have no discount, so the fourth column is the fixed text 无. The
		// total is labelled 合计积分 and also becomes the amount of a single 积分支付 payment row.
		String person = json.getString("person");
		
		mData.add(new Cell(1, "订单号", mTransferData.mID, Color.BLACK));
		mData.add(new Cell(1, "经手人", person, Color.BLACK));
		mData.add(new Cell(3));
		// Header row whose column titles getView rewrites for request type 5.
		mData.add(new Cell(6));
		
		JSONArray array = json.getJSONArray("list");
		for (int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			
			String name = obj.getString("name");
			String count= obj.getString("count");
			String price= obj.getString("price");
			
			// getView later replaces the 元 suffix on the price with 分 for this request type, so
			// 500 shows as 500分.
			mData.add(new Cell(2, name, count, price, "无", Color.BLACK));
		}
		
		String sum = json.getString("sum");
		mData.add(new Cell(1, "合计积分", sum, Color.BLACK));
		mData.add(new Cell(5));
		
		String payDate = json.getString("payDate");
		mData.add(new Cell(4, payDate, "积分支付", sum));
	}
	
	// 补交详情
	private void parserType6(JSONObject json, List<Cell> mData) throws JSONException {
		// Top-up detail uses the top-up title row (8) instead of the gray divider. It lists the
		// original order's id, content, total and paid amount on gray rows, adds a red arrears row
		// when arrearage is positive, and ends with one payment row for the paid amount.
		String person = json.getString("person");
		
		mData.add(new Cell(1, "订单号", mTransferData.mID, Color.BLACK));
		mData.add(new Cell(1, "经手人", person, Color.BLACK));
		mData.add(new Cell(8));
		
		String orderId  = json.getString("orderId");
		String orderType= json.getString("orderType");
		String orderSum = json.getString("orderSum");
		String pay      = json.getString("pay");		
		mData.add(new Cell(1, "原订单号", orderId, Color.BLACK));
		mData.add(new Cell(1, "订单内容", orderType, Color.BLACK));
		mData.add(new Cell(1, "合计费用", orderSum, Color.BLACK));
		mData.add(new Cell(1, "已付金额", pay, Color.BLACK));
		
		int arrearage = json.getInt("arrearage"); // 欠费
		if (arrearage > 0) {
			// The minus sign is added here and 元 in getView, so arrearage 3000 shows as -3000元.
			mData.add(new Cell(1, "欠费金额", "-" + arrearage, Color.RED));
		}
		
		mData.add(new Cell(5));
		mData.add(new Cell(5));
		
		String payDate = json.getString("payDate");
		String payType = json.getString("payType");
		// With pay type 现金支付 and request type 6, getView renders this amount as 补交72元 for pay 72.
		mData.add(new Cell(4, payDate, payType, pay));
	}
	
	// 退费详情
	private void parserType7(JSONObject json, List<Cell> mData) throws JSONException {
		// Other mType values add no rows, though onStringFinishLoading already returns for them
		// before parsing is reached.
		switch (mTransferData.mType) {
			case "1":
				String person = json.getString("person");
				
				mData.add(new Cell(1, "订单号", mTransferData.mID, Color.BLACK));
				mData.add(new Cell(1, "经手人", person, Color.BLACK));
				mData.add(new Cell(3));
				
				String name   = json.getString("name");
				String level  = json.getString("level");
				String remain = json.getString("remain");
				String amount = json.getString("amount");
				String repay  = json.getString("repay");
				String deduction = json.getString("deduction");
				String actual = json.getString("actual");
				
				// Subject is name and level joined, for example 钢琴1~2.
				mData.add(new Cell(1, "退费科目", name + level, Color.BLACK));
				mData.add(new Cell(1, "剩余节数", remain, Color.BLACK));
				mData.add(new Cell(1, "课程余额", amount, Color.BLACK));
				mData.add(new Cell(1, "应退金额", repay, Color.BLACK));
				mData.add(new Cell(1, "应扣金额", deduction, Color.BLACK));
				mData.add(new Cell(1, "实退金额", actual, Color.BLACK));
				mData.add(new Cell(5));
				
				String payDate = json.getString("payDate");
				String payType = json.getString("payType");
				// The payment row shows the actual refunded amount, 1296 in the course refund
				// body, not the amount due of 1344.
				mData.add(new Cell(4, payDate, payType, actual));
				break;
			case "2":
				// Locals declared in case "1" stay in scope for later cases because the switch is
				// one block, so they are reassigned here rather than redeclared.
				person = json.getString("person");
				
				mData.add(new Cell(1, "订单号", mTransferData.mID, Color.BLACK));
				mData.add(new Cell(1, "经手人", person, Color.BLACK));
				mData.add(new Cell(3));
				
				amount = json.getString("amount");
				repay  = json.getString("repay");
				deduction = json.getString("deduction");
				actual = json.getString("actual");
				
				mData.add(new Cell(1, "充值费用余额", amount, Color.BLACK));
				mData.add(new Cell(1, "应退金额", repay, Color.BLACK));
				mData.add(new Cell(1, "应扣金额", deduction, Color.BLACK));
				mData.add(new Cell(1, "实退金额", actual, Color.BLACK));
				mData.add(new Cell(5));
				mData.add(new Cell(5));
				
				payDate = json.getString("payDate");
				payType = json.getString("payType");
				mData.add(new Cell(4, payDate, payType, actual));
				break;
			case "3":
				person = json.getString("person");
				
				Cell cell = new Cell(1, "订单号", mTransferData.mID, Color.BLACK);
				
				mData.add(cell);
				mData.add(new Cell(1, "经手人", person, Color.BLACK));
				mData.add(new Cell(3));
				
				amount = json.getString("amount");
				repay  = json.getString("repay");
				deduction = json.getString("deduction");
				actual = json.getString("actual");
				
				mData.add(new Cell(1, "押金金额", amount, Color.BLACK));
				mData.add(new Cell(1, "应退金额", repay, Color.BLACK));
				mData.add(new Cell(1, "应扣金额", deduction, Color.BLACK));
				mData.add(new Cell(1, "实退金额", actual, Color.BLACK));
				mData.add(new Cell(5));
				mData.add(new Cell(5));
				
				payDate = json.getString("payDate");
				payType = json.getString("payType");
				mData.add(new Cell(4, payDate, payType, actual));
				break;
		}
		
	}

	// 类型1
	private class CellType1 {
		/**
		 * Data for a part-1 row. The title also selects the icon and unit suffix in getView; the
		 * content is the shown value.
		 */
		public String      mTitle;
		public String      mContent;
		public int         mColor;
		
		public CellType1(String title, String content, int color) {
			mTitle = title;
			mContent = content;
			mColor = color;
		}
	}
	
	// 类型2
	private class CellType2 {
		/**
		 * Data for a four-column item row. mColor is applied to all four texts in getView.
		 */
		public String      mName;
		public String      mCount;
		public String      mPrice;
		public String      mOff;
		public int         mColor;
		
		public CellType2(String name, String count, String price, String off, int color) {
			mName  = name;
			mCount = count;
			mPrice = price;
			mOff   = off;
			mColor = color;
		}
	}
	
	// 类型3
	private class CellType3 {
		/**
		 * Data for a payment row. mPayType is shown after the date and also selects the row
		 * colours in getView.
		 */
		public String      mDate;
		public String      mPayType;
		public String      mMoney;
		
		public CellType3(String date, String payType, String money) {
			mDate = date;
			mPayType = payType;
			mMoney = money;
		}
	}
	
	// 集合类型
	private class Cell {
		/**
		 * Row kind 1 to 8 that chooses the layout. It is also returned as the view type, so it
		 * must stay below getViewTypeCount. Only the CellTypeN filled by the constructor used is
		 * non-null, so getView may only read the one its part type implies.
		 */
		public int          mPartType;
		public CellType1    mCellType1;
		public CellType2    mCellType2;
		public CellType3    mCellType3;
		
		/**
		 * For rows that carry no data: 3 divider, 5 spacer, 6 header, 7 note, 8 top-up title.
		 */
		public Cell(int part) {
			mPartType = part;
		}
		
		public Cell(int part, String title) {
			mPartType = part;
		}
		
		public Cell(int part, String title, String content, int color) {
			mPartType = part;
			mCellType1 = new CellType1(title, content, color);
		}
		
		public Cell(int part, String name, String count, String price, String off, int color) {
			mPartType = part;
			mCellType2 = new CellType2(name, count, price, off, color);
		}
		
		public Cell(int part, String date, String payType, String money) {
			mPartType = part;
			mCellType3 = new CellType3(date, payType, money);
		}
	}
	
	private class CustomAdapter extends BaseAdapter {
		// 布局装载器对象
		private LayoutInflater mInflater = null;
		public List<Cell>      mData;
		
		public CustomAdapter(Context context, List<Cell> data) {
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
			// The row position doubles as the id, since rows are never reordered within one
			// adapter.
			return position;
		}
		
		// 每种行类型使用各自的布局, 复用时不能混用
		@Override
		public int getViewTypeCount() {
			// The ListView expects view types from 0 to count-1. Part types run 1 to 8, so 9 is
			// the smallest count that covers them; a new part type 9 would need this raised.
			return 9;
		}

		@Override
		public int getItemViewType(int position) {
			return mData.get(position).mPartType;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// All rows are display-only; together with isEnabled returning false, no row responds
			// to clicks or selection.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cell cell = (Cell)getItem(position);
			
			// Because getItemViewType returns mPartType, a recycled convertView always comes from
			// a row of the same part type, so inflating is only needed when it is null.
			if (convertView == null) {
				switch (cell.mPartType) {
					case 1:
						convertView = mInflater.inflate(R.layout.listview_payrecord_content_row1, parent, false);
						break;
					case 2:
						convertView = mInflater.inflate(R.layout.listview_payrecord_content_row2, parent, false);
						break;
					case 3:
						convertView = mInflater.inflate(R.layout.listview_payrecord_grayline_row3, parent, false);
						break;
					case 4:
						convertView = mInflater.inflate(R.layout.listview_payrecord_content_row4, parent, false);
						break;
					case 5:
						convertView = mInflater.inflate(R.layout.listview_payrecord_space_row5, parent, false);
						break;
					case 6:
						convertView = mInflater.inflate(R.layout.listview_payrecord_title_row2, parent, false);
						break;
					case 7:
						convertView = mInflater.inflate(R.layout.listview_payrecord_note_row, parent, false);
						break;
					case 8:
						convertView = mInflater.inflate(R.layout.listview_payrecord_bujiao_title_row, parent, false);
						break;
				}
			}
			
			// Types 3, 5, 7 and 8 are static layouts and need no binding here.
			switch (cell.mPartType) {
				case 1: // 第一类
					ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
					TextView  textView_title = (TextView)convertView.findViewById(R.id.textView_title);
					TextView  textView_content = (TextView)convertView.findViewById(R.id.textView_content);
					LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout);
					
					textView_title.setText(cell.mCellType1.mTitle);
					textView_content.setText(cell.mCellType1.mContent);
					
					// Icon and unit are chosen by the exact title text the parsers wrote. For the
					// first two titles the content is shown as is.
					if (cell.mCellType1.mTitle.equals("订单号")) {
						imageView.setImageResource(R.mipmap.icon20);
					}
					else if (cell.mCellType1.mTitle.equals("经手人")) {
						imageView.setImageResource(R.mipmap.icon21);
					}
					else if (cell.mCellType1.mTitle.equals("合计费用") && mRequestType != 6) {
						imageView.setImageResource(R.mipmap.icon22);
						textView_content.setText(cell.mCellType1.mContent + "元");
						View view_line = convertView.findViewById(R.id.view_line);
						// For request types 1, 3 and 5, this row's line is hidden; the last item
						// row above shows its own line instead.
						if (mRequestType == 1 || mRequestType == 3
							|| mRequestType == 5) {
							view_line.setVisibility(View.INVISIBLE);
						}
					}
					else if (cell.mCellType1.mTitle.equals("充值金额")) {
						imageView.setImageResource(R.mipmap.icon23);
						textView_content.setText(cell.mCellType1.mContent + "元");
					}
					else if (cell.mCellType1.mTitle.equals("赠送金额")) {
						imageView.setImageResource(R.mipmap.icon24);
						textView_content.setText(cell.mCellType1.mContent + "元");
					}
					else if (cell.mCellType1.mTitle.equals("押金金额")) {
						imageView.setImageResource(R.mipmap.icon25);
						textView_content.setText(cell.mCellType1.mContent + "元");
					}
					else if (cell.mCellType1.mTitle.equals("合计积分")) {
						imageView.setImageResource(R.mipmap.icon22);
						textView_content.setText(cell.mCellType1.mContent + "分");
					}
					else if (cell.mCellType1.mTitle.equals("原订单号")) {
						textView_title.setTextColor(Color.parseColor("#ffa1a1a1"));
						textView_content.setTextColor(Color.parseColor("#ffa1a1a1"));
						imageView.setImageResource(R.mipmap.icon26);
						linearLayout.setBackgroundColor(Color.parseColor("#ffefefef"));
					}
					else if (cell.mCellType1.mTitle.equals("订单内容")) {
						textView_title.setTextColor(Color.parseColor("#ffa1a1a1"));
						textView_content.setTextColor(Color.parseColor("#ffa1a1a1"));
						imageView.setImageResource(R.mipmap.icon27);
						linearLayout.setBackgroundColor(Color.parseColor("#ffefefef"));
					}
					else if (cell.mCellType1.mTitle.equals("合计费用") && mRequestType == 6) {
						textView_title.setTextColor(Color.parseColor("#ffa1a1a1"));
						textView_content.setTextColor(Color.parseColor("#ffa1a1a1"));
						textView_content.setText(cell.mCellType1.mContent + "元");
						imageView.setImageResource(R.mipmap.icon28);
						linearLayout.setBackgroundColor(Color.parseColor("#ffefefef"));
					}
					else if (cell.mCellType1.mTitle.equals("已付金额")) {
						textView_title.setTextColor(Color.parseColor("#ffa1a1a1"));
						textView_content.setTextColor(Color.parseColor("#ffa1a1a1"));
						textView_content.setText(cell.mCellType1.mContent + "元");
						imageView.setImageResource(R.mipmap.icon29);
						linearLayout.setBackgroundColor(Color.parseColor("#ffefefef"));
					}
					else if (cell.mCellType1.mTitle.equals("欠费金额")) {
						textView_title.setTextColor(Color.parseColor("#ffa1a1a1"));
						imageView.setImageResource(R.mipmap.icon30);
						linearLayout.setBackgroundColor(Color.parseColor("#ffefefef"));
						textView_content.setText(cell.mCellType1.mContent + "元");
						// The content colour is set after the title colour so only the amount
						// turns red.
						textView_content.setTextColor(Color.parseColor("#ffe60012"));
					}
					else if (cell.mCellType1.mTitle.equals("退费科目")) {
						imageView.setImageResource(R.mipmap.icon31);
					}
					else if (cell.mCellType1.mTitle.equals("剩余节数")) {
						imageView.setImageResource(R.mipmap.icon32);
					}
					else if (cell.mCellType1.mTitle.equals("课程余额") ||
							 cell.mCellType1.mTitle.equals("充值费用余额")) {
						imageView.setImageResource(R.mipmap.icon33);
						textView_content.setText(cell.mCellType1.mContent + "元");
					}
					else if (cell.mCellType1.mTitle.equals("应退金额")) {
						imageView.setImageResource(R.mipmap.icon34);
						textView_content.setText(cell.mCellType1.mContent + "元");
					}
					else if (cell.mCellType1.mTitle.equals("应扣金额")) {
						imageView.setImageResource(R.mipmap.icon35);
						textView_content.setText(cell.mCellType1.mContent + "元");
					}
					else if (cell.mCellType1.mTitle.equals("实退金额")) {
						imageView.setImageResource(R.mipmap.icon36);
						textView_content.setText(cell.mCellType1.mContent + "元");
					}
					break;
				case 2: // 第二类
					TextView textView_name = (TextView)convertView.findViewById(R.id.textView_name);
					TextView textView_count = (TextView)convertView.findViewById(R.id.textView_count);
					TextView textView_price = (TextView)convertView.findViewById(R.id.textView_price);
					TextView textView_off = (TextView)convertView.findViewById(R.id.textView_off);
					
					textView_name.setText(cell.mCellType2.mName);
					textView_count.setText(cell.mCellType2.mCount);
					// Price gets 元 here, and for the points record it is overwritten with 分 below.
					textView_price.setText(cell.mCellType2.mPrice + "元");
					textView_off.setText(cell.mCellType2.mOff);
					
					textView_name.setTextColor(cell.mCellType2.mColor);
					textView_count.setTextColor(cell.mCellType2.mColor);
					textView_price.setTextColor(cell.mCellType2.mColor);
					textView_off.setTextColor(cell.mCellType2.mColor);
					
					// Looks one row ahead. The parsers always put a total row after the last item,
					// so position+1 stays in range. For the points record the next title is 合计积分,
					// so the line keeps its layout default.
					if (mData.get(position+1).mPartType == 1 && 
							mData.get(position+1).mCellType1.mTitle.equals("合计费用")) {
						convertView.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
					}
					
					if (mRequestType == 5) {
						textView_price.setText(cell.mCellType2.mPrice + "分");
					}
					break;
				case 4: // 第四类
					TextView textView_date    = (TextView)convertView.findViewById(R.id.textView_date);
					TextView textView_money   = (TextView)convertView.findViewById(R.id.textView_money);
					
					// Date and pay type share one text view, separated by one space.
					textView_date.setText(cell.mCellType3.mDate + " " + cell.mCellType3.mPayType);
					textView_money.setText(cell.mCellType3.mMoney + "元");
					
					// Colours follow the pay type: green text for 现金支付 and 积分支付, yellow on green
					// for 现金补交, and yellow on red for the arrears row.
					if (cell.mCellType3.mPayType.equals("现金支付")) {
						textView_date.setTextColor(Color.parseColor("#ff85c012"));
						textView_money.setTextColor(Color.parseColor("#ff85c012"));
						
						// For the top-up detail the cash amount is prefixed, so pay 72 becomes
						// 补交72元.
						if (mRequestType == 6) {
							textView_money.setText("补交" + cell.mCellType3.mMoney + "元");
						}
					}
					else if (cell.mCellType3.mPayType.equals("现金补交")) {
						textView_date.setTextColor(Color.parseColor("#fff6eb00"));
						textView_money.setTextColor(Color.parseColor("#fff6eb00"));
						textView_date.setBackgroundColor(Color.parseColor("#ff85c012"));
						textView_money.setBackgroundColor(Color.parseColor("#ff85c012"));
					}
					else if (cell.mCellType3.mPayType.equals("欠费")) {
						textView_date.setTextColor(Color.parseColor("#fff6eb00"));
						textView_money.setTextColor(Color.parseColor("#fff6eb00"));
						textView_date.setBackgroundColor(Color.parseColor("#ffe60012"));
						textView_money.setBackgroundColor(Color.parseColor("#ffe60012"));
					}
					else if (cell.mCellType3.mPayType.equals("积分支付")) {
						textView_date.setTextColor(Color.parseColor("#ff85c012"));
						textView_money.setTextColor(Color.parseColor("#ff85c012"));
						// Points payments replace the 元 suffix set above with 分, so a total of
						// 2000 shows as 2000分.
						textView_money.setText(cell.mCellType3.mMoney + "分");
					}
					break;
					
				case 6:
					// 积分记录使用不同的表头文字
					if (mRequestType == 5) {
						TextView textView0 = (TextView)convertView.findViewById(R.id.textView_count1);
						TextView textView1 = (TextView)convertView.findViewById(R.id.textView_price1);
						textView0.setText("兑换数量");
						textView1.setText("积分单价");
					}
					break;
			}
			// Part types without a binding case are returned exactly as inflated.
			return convertView;
		}
	}
}
