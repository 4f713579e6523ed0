/*
 * Holds the app's signed-in session as static fields (login, chosen school, chosen student,
 * settings) and bundles stateless helpers: dialog builders, density conversions, default-aware
 * readers for JSON objects and for string maps whose values hold JSON text, and date handling. The
 * static fields are one copy shared by every caller in the process, so the clear and null-check
 * methods all act on that copy. isInfoNull stays true until both a school and a student have been
 * stored.
 */
package code.common.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvivo.com.student.R;

public class GlobalCode {
	// About UserInfo
	public static final int kCAPTCHA_LENGTH = 4;
	public static final int kCAPTCHA_JPG_LENGTH = 5;
	public static final int kPASSWORD_LENGTH_LESS = 20;
	public static final int kPASSWORD_LENGTH_GREATER = 8;
	public static String companyName;
	public static String token;
	public static String username;
	public static String areaCode;
	public static final int kPHONE_NUM_LENGTH = 11;
	public static List schoolArr = new ArrayList(); // 学员账户所包含的学校数组
	public static int schoolCount = 0; // 学生账户所包含的学校个数
	// About School
	public static String schoolID;
	public static String schoolName;
	public static String schoolWorkTime;
	// About Student
	public static String studentID;
	public static String studentName;
	public static String studentSex;
	// About Setting
	public static boolean isShowSchoolNew = false;
	public static boolean isReceivePush = false;
	public static int isShowPrivacyPolicy = 0;
	public static int studentAppConfirmClassClockIn = 0;

	/**
	 * Clears only the three student fields, which is enough to make isStudentNull and isInfoNull
	 * true.
	 */
	public static void setStudentNull() {
		studentID = null;
		studentName = null;
		studentSex = null;
	}

	/**
	 * schoolWorkTime is left as is; the school null check only looks at ID and name.
	 */
	public static void setSchoolNull() {
		schoolID = null;
		schoolName = null;
	}

	public static boolean isStudentNull() {
		return studentID == null || studentName == null || studentSex == null;
	}

	public static boolean isSchoolNull() {
		return schoolID == null || schoolName == null;
	}

	public static boolean isInfoNull() {
		return isStudentNull() || isSchoolNull();
	}

	/**
	 * The button has no listener, so pressing it just closes the dialog.
	 */
	public static void alert(Activity activity, String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * The returned dialog is not shown yet; the caller calls show() and dismiss(). Outside touches
	 * can't close it, and the window behind is not dimmed.
	 */
	public static ProgressDialog newProgressDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context,
				R.style.CustomProgressDialog);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		Window myWindow = progressDialog.getWindow();
		myWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog,
					int keyCode, KeyEvent event) {
				// Returning true consumes back and search key events so they never reach the
				// dialog's default key handling.
				return keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		return progressDialog;
	}

	public static int dpToPx(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density; // 屏幕密度
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 10.3dp
		// at density 2.0 gives 20.6 + 0.5 = 21.1, cast to 21.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int pxToDp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density; // 屏幕密度
		// Same rounding in the other direction: 46px at density 3.0 gives 15.33 + 0.5, cast to 15.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int pxToSp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity; // 字体使用的像素密度
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int spToPx(Context context, float spValue) {
		final float scale = context.getResources().getDisplayMetrics().density; // 屏幕密度
		return (int) (spValue * scale + 0.5f);
	}

	/**
	 * A missing key and an explicit JSON null both yield dft; any other value comes back as text,
	 * so the number 5 is returned as "5".
	 */
	public static String jsonGetString(JSONObject jsonObj, String key,
			String dft) throws JSONException {
		if (!jsonObj.has(key) || jsonObj.isNull(key)) {
			return dft;
		}
		return jsonObj.getString(key);
	}

	public static int jsonGetInt(JSONObject jsonObj, String key, int dft)
			throws JSONException {
		if (!jsonObj.has(key) || jsonObj.isNull(key)) {
			return dft;
		}
		// The value is read as text and then parsed, so both 5 and "5" work; non-numeric text
		// throws NumberFormatException rather than returning dft.
		return Integer.parseInt(jsonObj.getString(key));
	}

	public static String mapToString(Map<String, String> dataMap, String name,
			String dft) {
		if (dataMap.get(name) == null) {
			return dft;
		} else {
			return dataMap.get(name);
		}
	}

	/**
	 * Only a missing or null entry gives dft; text that is not an integer throws
	 * NumberFormatException.
	 */
	public static int mapToInt(Map<String, String> dataMap, String name, int dft) {
		if (dataMap.get(name) == null) {
			return dft;
		} else {
			return Integer.parseInt(dataMap.get(name));
		}
	}

	public static double mapToDouble(Map<String, String> dataMap, String name,
			double dft) {
		if (dataMap.get(name) == null) {
			return dft;
		} else {
			return Double.parseDouble(dataMap.get(name));
		}
	}

	/**
	 * The named entry must hold a JSON array of objects; each object becomes a HashMap with every
	 * value as text and JSON nulls kept as null. If parsing fails, the stack trace is printed and
	 * the list built so far, possibly empty, is returned instead of dft.
	 */
	public static List mapToArray(Map<String, String> dataMap, String name,
			List dft) {
		List arr;
		if (dataMap.get(name) != null) {
			String arrayStr = dataMap.get(name);
			arr = new ArrayList<>();
			try {
				JSONArray jsonArr = new JSONArray(arrayStr);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					Map map = new HashMap<String, String>();
					Iterator<String> keyIt = jsonObj.keys();
					String keyName;
					while (keyIt.hasNext()) {
						keyName = keyIt.next();
						if (!jsonObj.isNull(keyName)) {
							map.put(keyName, jsonObj.getString(keyName));
						} else {
							map.put(keyName, null);
						}
					}
					arr.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return dft;
		}
		return arr;
	}

	/**
	 * Turns a JSON object string into a flat string map the same way as mapToArray, so nested
	 * objects and arrays end up as their JSON text. When the entry exists, dft is replaced by a
	 * new map, so the caller's default map is not filled in; on a parse error the partly filled
	 * new map is returned.
	 */
	public static Map<String, String> mapToMap(Map<String, String> dataMap,
			String name, Map<String, String> dft) {
		if (dataMap.get(name) != null) {
			dft = new HashMap<>();
			String mapStr = dataMap.get(name);
			try {
				JSONObject jsonObj = new JSONObject(mapStr);
				Iterator<String> keyIt = jsonObj.keys();
				String keyName;
				while (keyIt.hasNext()) {
					keyName = keyIt.next();
					if (!jsonObj.isNull(keyName)) {
						dft.put(keyName, jsonObj.getString(keyName));
					} else {
						dft.put(keyName, null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dft;
	}

	public static String formatDate(String dateString, String inPattern,
			String outPattern) {
		// Both patterns follow SimpleDateFormat and use the device's default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(inPattern);
		// If parsing fails, date stays null and the text is shown as it is.
		Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date == null) {
			return dateString;
		}
		// A second formatter is built for output so the input pattern is not reused for
		// formatting.
		sdf = new SimpleDateFormat(outPattern);
		return sdf.format(date);
	}

	public static boolean dateIsBefore(String dateString1, String dateString2,
			String pattern) {
		// Returns true only when both strings parse and the first is strictly earlier; equal times
		// and any parse failure give false.
		DateFormat df = new SimpleDateFormat(pattern);
		try {
			Date date1 = df.parse(dateString1);
			Date date2 = df.parse(dateString2);
			if (date1.before(date2)) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void print(String content) {
		Log.v("Student", content);
	}

}
