/*
 * Shows a school location on an embedded AMap 2D map and lets the user open that spot in one of
 * three external map apps. The owner forwards its lifecycle calls to onCreate, onResume, onPause
 * and onDestroy, which pass them to the MapView. onCreate must run first because it sets mAMap and
 * mContext. setMarker stores the coordinates and labels in fields. Once a marker exists, a tap on
 * the map opens a chooser dialog, and the chosen launcher reads those stored fields.
 */
package calvivo.com.student.tabbar.me.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import code.common.other.GlobalCode;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import calvivo.com.student.R;

public class MeSchoolInfoLeftMap {

	private MapView mMapView = null;

	private AMap mAMap;

	private Marker mMarker;
	/**
	 * These hold the last values passed to setMarker, and the dialog handlers read them, so they
	 * describe the marker currently on the map.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mPoiname;
	private String mTitle;

	private Context mContext;

	public void onCreate(Bundle savedInstanceState, Context context, View view) {
		mContext = context;

		// The view must contain R.id.map, and the MapView has to receive onCreate with the saved
		// state before getMap is used.
		mMapView = (MapView) view.findViewById(R.id.map);

		mMapView.onCreate(savedInstanceState);

		// This guard stops the map setup and click listener from being installed twice if onCreate
		// runs again on the same instance.
		if (mAMap == null) {
			mAMap = mMapView.getMap();

			UiSettings uiSettings = mAMap.getUiSettings();
			// Zoom buttons and pinch zoom are both off, so the camera stays at the zoom level
			// setMarker chooses.
			uiSettings.setZoomControlsEnabled(false);
			uiSettings.setZoomGesturesEnabled(false);

			mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					// Taps before any setMarker call do nothing, since there are no stored
					// coordinates to hand off yet.
					if (mMarker != null) {
						dialog();
					}
				}
			});
		}
	}

	public void onDestroy() {
		mMapView.onDestroy();
	}

	public void onPause() {
		mMapView.onPause();
	}

	public void onResume() {
		mMapView.onResume();
	}

	public void setMarker(double latitude, double longitude, String title, String poiname) {

		// Removing the previous marker keeps at most one marker on the map, so calling setMarker
		// again replaces the location.
		if (mMarker != null) {
			mMarker.remove();
			mMarker = null;
		}

		mTitle = title;
		mPoiname = poiname;
		mLatitude = latitude;
		mLongitude = longitude;

		LatLng latLng = new LatLng(mLatitude, mLongitude);

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.draggable(false);
		mMarker = mAMap.addMarker(markerOptions);

		// The camera jumps to the marker without animation at zoom level 11.
		float zoomLevel = 11;
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
		mAMap.moveCamera(cameraUpdate);
	}

	private void dialog() {

		String[] items = {"高德地图", "百度地图", "腾讯地图"};

		new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {// 添加列表
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// which is the index into items, so 0, 1 and 2 map to the three launchers in list
				// order; the negative button only closes the dialog.
				switch (which) {
				case 0:
					mapGaoDe(mLatitude, mLongitude);
					break;

				case 1:
					mapBaidu(mLatitude, mLongitude);
					break;

				case 2:
					mapQQ(mLatitude, mLongitude);
					break;
				}
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * Returns true only when the package manager finds packagename; a NameNotFoundException leaves
	 * packageInfo null and yields false.
	 */
	private boolean isAppInstalled(Context context, String packagename) {

		// 检查 是否存在 packagename 相应的程序
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo != null;
	}

	private void mapGaoDe(double latitude, double longitude) {

		// 检查 是否存在 packagename 相应的程序
		if (!isAppInstalled(mContext, "com.autonavi.minimap")) {
			// mContext is cast to Activity here, so onCreate must have been given an Activity
			// context.
			GlobalCode.alert((Activity) mContext, "提示", "未安装高德地图");
			return;
		}

		// The URI carries the stored poiname and the given coordinates, and setPackage sends the
		// intent to that one app.
		String uriString = "androidamap://viewMap?sourceApplication=ischool&poiname=" + mPoiname + "&lat=" + latitude + "&lon=" + longitude + "&dev=0";
		try {
			Intent aMapIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(uriString));
			aMapIntent.setPackage("com.autonavi.minimap");
			mContext.startActivity(aMapIntent);
		} catch (Exception e) {
		}
	}

	private void mapBaidu(double latitude, double longitude) {

		// 检查 是否存在 packagename 相应的程序
		if (!isAppInstalled(mContext, "com.baidu.BaiduMap")) {
			GlobalCode.alert((Activity) mContext, "提示", "未安装百度地图");
			return;
		}

		// Coordinates are sent as "lat,lon" with coord_type=gcj02, and the stored title and
		// poiname become the marker's title and content.
		String uriString = "baidumap://map/marker?location=" + latitude + "," + longitude + "&title=" + mTitle + "&content=" + mPoiname + "&coord_type=gcj02&traffic=on";
		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse(uriString));
			mContext.startActivity(intent);
		} catch (Exception e) {
		}
	}

	private void mapQQ(double latitude, double longitude) {
		// This launcher has no install check; the intent carries an http URI and is resolved like
		// any web link.
		String uriString = "http://apis.map.qq.com/uri/v1/marker?marker=coord:" + latitude + "," + longitude + ";title:" + mTitle + ";addr:" + mPoiname + "&referer=ischool";
		Intent intent = new Intent();
		intent.setData(Uri.parse(uriString));
		mContext.startActivity(intent);
	}
}
