/*
 * Custom view that shows a captcha image fetched over HTTP, scaled to fill its bounds. download
 * cancels any request still running on the view's single request object, then asks for the captcha
 * image tied to the given session id. onBitmapFinishLoading stores the result and calls
 * postInvalidate, which may be used off the UI thread, so onDraw paints it. The other callbacks do
 * nothing, so a failed load leaves the previous image in place.
 */
package calvivo.com.student.login.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import code.common.controller.httprequest.MyHttpCallback;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.Connection;

public class MyImageVerify extends View implements MyHttpCallback {
	private MyHttpRequest mHttpRequest;
	private Bitmap mBitmap = null;
	
	public MyImageVerify(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHttpRequest = new MyHttpRequest(this);
		mHttpRequest.mRequestMethod = "POST";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		synchronized (this) {
			if (mBitmap != null) {
				Rect srcRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				Rect dstRect = new Rect(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(mBitmap, srcRect, dstRect, null);
			}
		}
	}	
	
	public void onBitmapFinishLoading(MyHttpRequest http, Bitmap bitmap) {
		mBitmap = bitmap;
		postInvalidate();
	}

	public void onBitmapFailWithError(MyHttpRequest http) {}
	
	public void onHttpRequestSessionID(MyHttpRequest http, String sessionID) {}

	public void onStringFailWithError(MyHttpRequest http) {}

	public void onStringFinishLoading(MyHttpRequest http, String response) {}
	
	public void download(String sessionID) {
		mHttpRequest.requestCancel();
		mHttpRequest.requestBitmap(Connection.kURL_CAPTCHA_JPG, sessionID);
	}
}
