/*
 * Turns one remark entry, given as a map of string values, into fields, with missing text fields
 * left null and missing numbers 0. The comma-separated "images" value is split into addresses, and
 * each address gets a MediaData item with its own MyHttpRequest wired to the caller's callback.
 * Any image loading therefore reports back through that one callback.
 */
package calvivo.com.student.tabbar.home.items.remark.model;

import code.common.controller.httprequest.MyHttpCallback;
import code.common.controller.httprequest.MyHttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvivo.com.student.tabbar.home.items.homework.model.content.MediaData;

public class RemarkListData {
    public int type;
    public int subjectLevelId;
    public String teacherName;
    public int isRead;
    public int studentCommentId;
    public String className;
    public int subjectId;
    public String content;
    public int score;
    public int classId;
    public int teacherId;
    public String createTime;
    public String subjectName;
    public String subjectLevelName;
    public List<MediaData> imageList;
    //图片请求
    public MyHttpRequest httpRequest;

    /**
     * The callBack is not kept by this object; it is only handed to the per-image requests built
     * below.
     */
    public RemarkListData(MyHttpCallback callBack, Map<String, String> data) {
        type = getInt(data, "type", 0);
        subjectLevelId = getInt(data, "subjectLevelId", 0);
        teacherName = getString(data, "teacherName", null);
        isRead = getInt(data, "isRead", 0);
        studentCommentId = getInt(data, "studentCommentId", 0);
        className = getString(data, "className", null);
        subjectId = getInt(data, "subjectId", 0);
        content = getString(data, "content", null);
        score = getInt(data, "score", 0);
        classId = getInt(data, "classId", 0);
        teacherId = getInt(data, "teacherId", 0);
        createTime = getString(data, "createTime", null);
        subjectName = getString(data, "subjectName", null);
        subjectLevelName = getString(data, "subjectLevelName", null);

        // For example "a.jpg,b.jpg" yields two MediaData items. A missing or empty value leaves
        // imageList empty but never null.
        String images = getString(data, "images", null);
        //评语图片地址集合
        imageList = new ArrayList();
        if (images != null && !images.isEmpty()) {
            //逗号分割
            String[] strArray = images.split(",");
            for (int i=0;i<strArray.length;i++){
                //获取图片内容
                MyHttpRequest httpRequest = new MyHttpRequest(callBack);
                MediaData item = new MediaData(strArray[i], httpRequest);
                imageList.add(item);
            }
        }
        // The field stays null; the requests created above are reachable only through the
        // MediaData items in imageList.
        httpRequest = null;
    }

    /**
     * Same parsing rule as for every number field: the default is used only for an absent key, and
     * non-numeric text throws NumberFormatException.
     */
    private int getInt(Map<String, String> data, String key, int d) {
        String str = data.get(key);
        if (data.get(key) != null) {
            d = Integer.parseInt(str);
        }
        return d;
    }

    private String getString(Map<String, String> data, String key, String defaultV) {
        String str = data.get(key);
        if (data.get(key) != null) {
            return str;
        }
        return defaultV;
    }
}
