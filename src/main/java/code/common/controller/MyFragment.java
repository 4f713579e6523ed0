/*
 * Base fragment whose HTTP callbacks are all empty defaults, so subclasses override only the ones
 * their own requests use.
 */
package code.common.controller;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import code.common.controller.httprequest.MyHttpCallback;
import code.common.controller.httprequest.MyHttpRequest;

public class MyFragment extends Fragment implements MyHttpCallback {

    /**
     * JSON解析
     */
    public MyJsonParser mJsonParser;

    /**
     * The parser is built once the host activity exists because it takes that activity as its
     * context; before this it is null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mJsonParser = new MyJsonParser(this.getActivity());
    }

    @Override
    public void onHttpRequestSessionID(MyHttpRequest request, String sessionID) {

    }

    public void onStringFinishLoading(MyHttpRequest request, String string) {

    }

    public void onStringFailWithError(MyHttpRequest request) {

    }

    public void onBitmapFinishLoading(MyHttpRequest request, Bitmap bmp) {

    }

    public void onBitmapFailWithError(MyHttpRequest request) {

    }
}
