/*
 * Part of the school server's stand-in (see SchoolServer): homework, replies, image upload and download, remarks.
 * Store keys: homework [{studentHomeworkId, homeworkId, studentId, subjectLevelId, classId, className,
 * subjectName, subjectLevelName, teacherName, content, createTime, images, isRead}], replies [{homeworkId,
 * studentId, type, content, createTime, images}], comments [{studentCommentId, studentId, type, score,
 * subjectLevelId, subjectId, classId, teacherId, className, subjectName, subjectLevelName, teacherName,
 * content, createTime, images, isRead}], imageFiles {"/name": base64 bytes}, signs {"/name": sign}.
 * An entry of "images" that starts with "/" names a file of imageFiles and is answered as its public URL
 * (kURL_BROWSE_IMAGE + name); other entries are answered as stored.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import schoolserver.SchoolServer.ApiError;
import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

class HomeworkApi {

    static void register(SchoolServer server) {
        server.on("/app/student/homework/ajax/list", r -> SchoolServer.page(r, list(server, r, "homework")));
        server.on("/app/student/homework/ajax/update", r -> read(server, r, "homework", "studentHomeworkId"));
        server.on("/app/student/homework/ajax/listreply", r -> replies(server, r));
        server.on("/app/student/homework/ajax/reply", r -> reply(server, r));
        server.on("/app/student/image/ajax/getsign", r -> signs(server, r));
        server.on("/upload/", r -> upload(server, r));
        server.on("/image/", r -> image(server, r));
        server.on("/app/student/classcomment/ajax/list", r -> SchoolServer.page(r, list(server, r, "comments")));
        server.on("/app/student/classcomment/ajax/update", r -> read(server, r, "comments", "studentCommentId"));
    }

    /** The student's rows, narrowed by subjectLevelId, classId and the days startTime..endTime, newest first. */
    private static JSONArray list(SchoolServer server, Request r, String key) throws Exception {
        JSONArray mine = CourseApi.ofStudent(server, r, key);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < mine.length(); i++) {
            JSONObject row = mine.getJSONObject(i);
            String day = row.getString("createTime").substring(0, 10);
            if (differs(r, row, "subjectLevelId") || differs(r, row, "classId")
                    || r.get("startTime") != null && day.compareTo(r.get("startTime").substring(0, 10)) < 0
                    || r.get("endTime") != null && day.compareTo(r.get("endTime").substring(0, 10)) > 0) continue;
            rows.add(row);
        }
        return publish(server, rows);
    }

    private static boolean differs(Request r, JSONObject row, String key) {
        return r.get(key) != null && !r.get(key).equals(row.optString(key));
    }

    /** Newest first; copies with the image names turned into public URLs. */
    private static JSONArray publish(SchoolServer server, List<JSONObject> rows) throws Exception {
        rows.sort((a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port() + "/image";
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            JSONObject copy = new JSONObject(row.toString());
            if (row.has("images")) {
                List<String> urls = new ArrayList<>();
                for (String image : row.getString("images").split(",")) urls.add(image.startsWith("/") ? base + image : image);
                copy.put("images", String.join(",", urls));
            }
            out.put(copy);
        }
        return out;
    }

    /** Marks the student's row with that id read. */
    private static Response read(SchoolServer server, Request r, String key, String idKey) throws Exception {
        JSONArray mine = CourseApi.ofStudent(server, r, key);
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).get(idKey).toString().equals(r.get("id"))) {
                mine.getJSONObject(i).put("isRead", 1);
                return SchoolServer.ok(new JSONArray());
            }
        }
        throw new ApiError(10002, "记录不存在");
    }

    private static JSONObject homework(SchoolServer server, Request r) throws Exception {
        JSONArray mine = CourseApi.ofStudent(server, r, "homework");
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).get("homeworkId").toString().equals(r.get("homeworkId"))) return mine.getJSONObject(i);
        }
        throw new ApiError(10002, "作业不存在");
    }

    /** D4: the replies of the student on that homework, newest first. */
    private static Response replies(SchoolServer server, Request r) throws Exception {
        homework(server, r);
        JSONArray all = server.array("replies");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject reply = all.getJSONObject(i);
            if (reply.get("homeworkId").toString().equals(r.get("homeworkId"))
                    && reply.get("studentId").toString().equals(r.get("studentId"))) rows.add(reply);
        }
        return SchoolServer.ok(new JSONArray().put(new JSONObject().put("data", publish(server, rows))));
    }

    private static Response reply(SchoolServer server, Request r) throws Exception {
        homework(server, r);
        String content = r.get("content") == null ? "" : r.get("content");
        if (content.isEmpty() || content.length() > 200) throw new ApiError(10002, "回复内容须为1-200个字");
        JSONObject reply = new JSONObject().put("homeworkId", Integer.parseInt(r.get("homeworkId")))
                .put("studentId", Integer.parseInt(r.get("studentId"))).put("type", 0)
                .put("content", content).put("createTime", SchoolServer.now());
        if (r.get("images") != null) reply.put("images", r.get("images"));
        server.array("replies").put(reply);
        return SchoolServer.ok(new JSONArray());
    }

    /** D2: count file names, each with the sign its upload must carry. */
    private static Response signs(SchoolServer server, Request r) throws Exception {
        server.student(r);
        int count = r.getInt("count", 0);
        if (count < 1 || count > 5) throw new ApiError(10002, "图片数量须为1-5张");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < count; i++) {
            String fileName = "/" + r.get("studentId") + "-" + server.newToken() + ".jpg";
            String sign = server.newToken();
            server.object("signs").put(fileName, sign);
            rows.put(new JSONObject().put("fileName", fileName).put("sign", sign));
        }
        return SchoolServer.rows(rows);
    }

    /** PUT /upload/<name>?sign=: keeps the raw bytes under /<name> when the sign was issued for it. */
    private static Response upload(SchoolServer server, Request r) throws Exception {
        String fileName = r.path.substring("/upload".length());
        JSONObject signs = server.object("signs");
        if (!r.method.equals("PUT") || !signs.optString(fileName).equals(r.get("sign"))) {
            return Response.status(403);
        }
        signs.remove(fileName);
        server.object("imageFiles").put(fileName, Base64.getEncoder().encodeToString(r.body));
        return Response.status(200);
    }

    private static Response image(SchoolServer server, Request r) throws Exception {
        String data = server.object("imageFiles").optString(r.path.substring("/image".length()), null);
        if (data == null) return Response.status(404);
        byte[] bytes = Base64.getDecoder().decode(data);
        return Response.bytes(bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", bytes);
    }
}
