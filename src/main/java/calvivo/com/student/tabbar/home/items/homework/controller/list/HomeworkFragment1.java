package calvivo.com.student.tabbar.home.items.homework.controller.list;

import android.os.Bundle;

import code.common.controller.httprequest.MyHttpParameters;
import code.common.controller.httprequest.MyHttpRequest;
import code.common.model.Connection;
import code.common.other.GlobalCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The today and yesterday tabs of HomeworkActivity. Rows, row click and paging are those of the
 * all tab; only the request differs: the homework of one day (startTime and endTime both that
 * day, as RemarkFragment1 asks for remarks), with no course filter.
 */
public class HomeworkFragment1 extends HomeworkFragmentAll {
    /**
     * Must be set before onActivityCreated runs; setting it later starts no load.
     */
    public boolean mIsAutoRequest = false;
    /**
     * Day as yyyy-MM-dd, set by today() or yesterday(); one of them has to run before the first
     * request.
     */
    private String mRequestDate;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GlobalCode.print("HomeworkFragment1 onActivityCreated");
        // The first load starts only when the owner set mIsAutoRequest before this point.
        if (mIsAutoRequest) {
            autoHttpRequest();
        }
    }

    /**
     * Uses the device's time zone, so "today" follows the phone's clock, not the server's.
     */
    public void today() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());
        mRequestDate = sdf.format(new Date());
    }

    /**
     * Calendar.add carries across month and year ends, so on the first of a month this gives the
     * last day of the previous month.
     */
    public void yesterday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());
        mRequestDate = sdf.format(calendar.getTime());
    }

    //下拉刷新
    @Override
    protected void httpRequestRefresh(String username, String token, String studentID) {
        // Refresh always asks for page 1 and reports through the header request; username is not
        // sent.
        httpRequest(mHttpRequestHeader, token, studentID, 1);
    }

    //上拉加载
    @Override
    protected void httpRequestMore(String username, String token, String studentID, int page) {
        // Load-more goes through the footer request, so refresh and load-more replies arrive on
        // separate request objects.
        httpRequest(mHttpRequestFooter, token, studentID, page);
    }

    private void httpRequest(MyHttpRequest request, String token, String studentID, int page) {
        List<MyHttpParameters> parameters = new ArrayList<MyHttpParameters>();
        parameters.add(new MyHttpParameters("token", token));
        parameters.add(new MyHttpParameters("studentId", studentID));
        parameters.add(new MyHttpParameters("startTime", mRequestDate));
        parameters.add(new MyHttpParameters("endTime", mRequestDate));
        parameters.add(new MyHttpParameters("page", "" + page));
        parameters.add(new MyHttpParameters("pageSize", "" + kPAGE_SIZE));
        request.requestString(Connection.kURL_HOMEWORK_LIST + MyHttpParameters.parameterstoString(parameters));
    }
}
