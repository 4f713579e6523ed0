/*
 * Part of the school server's stand-in (see SchoolServer): leave requests and attendance.
 * Store keys: offworks [{studentOffworkId, studentId, reason, createTime, studentName,
 * studentOffworkSublist: [{studentOffworkSublistId, classTimeScheduleId (the lesson's id), status
 * (0 审批中, 1 已同意, 2 已拒绝, 3 无效, 4 已取消), teacherId, teacherName, operatorName, operatorRemark,
 * operateTime, className, subjectName, subjectLevelName, classStartTime, classEndTime, studentClassId}]}],
 * clockInLogs [{id, studentId, clockInType (0 attended, 1 absent), studentClassId, classType, className,
 * subjectName, subjectLevelName, mainTeacherId, mainTeacherName, clockUseLessonCount, startTime, endTime,
 * createTime, dissentStatus (1 confirmed, 2 appealed), isDissentExpire, dissentExpireTime, remark}].
 * A lesson that a request covers shows that sub-item's status 0 or 1 as its studentOffworkStatus.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer.ApiError;
import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

class LeaveApi {
    /** The error of a cancel that touches lessons the teacher has already decided. */
    static final int ERROR_CONFLICT = 11001;

    static void register(SchoolServer server) {
        server.on("/app/student/ajax/offwork/list", r -> offworks(server, r));
        server.on("/app/student/ajax/offwork/add", r -> addOffwork(server, r));
        server.on("/app/student/ajax/offwork/cancel", r -> cancelOffwork(server, r));
        server.on("/app/student/clockinlog/ajax/list", r -> clockInLogs(server, r));
        server.on("/app/student/clockinlog/ajax/updatestatus", r -> updateStatus(server, r));
    }

    /** The student's requests, newest first; with status=1, studentClassId or a time range only
     *  those with a lesson that is agreed, of that class and starts in the range. */
    private static Response offworks(SchoolServer server, Request r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject request : list(CourseApi.ofStudent(server, r, "offworks"))) {
            boolean keep = r.get("status") == null && r.get("studentClassId") == null
                    && r.get("startTime") == null && r.get("endTime") == null;
            for (JSONObject sub : list(request.getJSONArray("studentOffworkSublist"))) {
                keep |= (!"1".equals(r.get("status")) || sub.getInt("status") == 1)
                        && matches(r, sub.opt("studentClassId"), sub.getString("classStartTime"));
            }
            if (keep) rows.add(request);
        }
        rows.sort((a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
        return SchoolServer.page(r, new JSONArray(rows));
    }

    /** Whether a row of this class, starting at this time, passes the request's studentClassId, startTime, endTime. */
    private static boolean matches(Request r, Object studentClassId, String startTime) {
        return (r.get("studentClassId") == null || r.get("studentClassId").equals(String.valueOf(studentClassId)))
                && (r.get("startTime") == null || startTime.compareTo(r.get("startTime")) >= 0)
                && (r.get("endTime") == null || startTime.compareTo(r.get("endTime")) <= 0);
    }

    /** One request with a pending sub-item for each lesson, copying the lesson's class, teacher and times. */
    private static Response addOffwork(SchoolServer server, Request r) throws Exception {
        JSONObject student = server.student(r);
        String reason = r.get("reason") == null ? "" : r.get("reason").trim();
        if (reason.isEmpty() || r.get("classTimeScheduleIds") == null) throw new ApiError(10002, "请输入请假原因并选择课程");
        JSONArray lessons = CourseApi.ofStudent(server, r, "lessons");
        JSONArray subs = new JSONArray();
        int subId = 0;
        for (JSONObject request : list(server.array("offworks"))) {
            for (JSONObject sub : list(request.getJSONArray("studentOffworkSublist"))) {
                subId = Math.max(subId, sub.getInt("studentOffworkSublistId"));
            }
        }
        for (String id : r.get("classTimeScheduleIds").split(",")) {
            JSONObject lesson = null;
            for (JSONObject l : list(lessons)) if (l.get("id").toString().equals(id)) lesson = l;
            if (lesson == null) throw new ApiError(10002, "课程不存在");
            String leave = leaveOf(server, lesson) != null ? leaveOf(server, lesson) : lesson.optString("studentOffworkStatus");
            if (leave.equals("0") || leave.equals("1")) throw new ApiError(10002, "该课程已请假");
            JSONObject sub = new JSONObject().put("studentOffworkSublistId", ++subId)
                    .put("classTimeScheduleId", lesson.get("id")).put("status", 0)
                    .put("classStartTime", lesson.getString("startTime")).put("classEndTime", lesson.getString("endTime"));
            for (String key : new String[]{"teacherId", "teacherName", "className", "subjectName", "subjectLevelName", "studentClassId"}) {
                if (lesson.has(key)) sub.put(key, lesson.get(key));
            }
            subs.put(sub);
        }
        int requestId = 0;
        for (JSONObject request : list(server.array("offworks"))) requestId = Math.max(requestId, request.getInt("studentOffworkId"));
        server.array("offworks").put(new JSONObject().put("studentOffworkId", requestId + 1)
                .put("studentId", student.get("studentId")).put("studentName", student.getString("studentName"))
                .put("reason", reason).put("createTime", SchoolServer.now()).put("studentOffworkSublist", subs));
        return SchoolServer.ok(new JSONArray());
    }

    /** Sets the sub-items to cancelled; 11001 while one is decided, unless ignoreConflict=true. */
    private static Response cancelOffwork(SchoolServer server, Request r) throws Exception {
        List<JSONObject> cancelled = new ArrayList<>();
        String ids = "," + r.get("studentOffworkSublistIds") + ",";
        for (JSONObject request : list(CourseApi.ofStudent(server, r, "offworks"))) {
            for (JSONObject sub : list(request.getJSONArray("studentOffworkSublist"))) {
                if (ids.contains("," + sub.get("studentOffworkSublistId") + ",")) cancelled.add(sub);
            }
        }
        if (cancelled.isEmpty()) throw new ApiError(10002, "请假记录不存在");
        for (JSONObject sub : cancelled) {
            if ((sub.getInt("status") == 1 || sub.getInt("status") == 2) && !"true".equals(r.get("ignoreConflict"))) {
                throw new ApiError(ERROR_CONFLICT, "部分课程老师已审批，确定要撤销吗？");
            }
        }
        for (JSONObject sub : cancelled) sub.put("status", 4);
        return SchoolServer.ok(new JSONArray());
    }

    /** The status ("0" pending, "1" agreed) of the sub-item that covers the lesson, or null. */
    static String leaveOf(SchoolServer server, JSONObject lesson) throws Exception {
        for (JSONObject request : list(server.array("offworks"))) {
            if (!request.get("studentId").toString().equals(lesson.get("studentId").toString())) continue;
            for (JSONObject sub : list(request.getJSONArray("studentOffworkSublist"))) {
                if (sub.opt("classTimeScheduleId") != null && sub.get("classTimeScheduleId").toString().equals(lesson.get("id").toString())
                        && sub.getInt("status") <= 1) {
                    return String.valueOf(sub.getInt("status"));
                }
            }
        }
        return null;
    }

    /** The student's records of the clockInType, class and lesson-time range, newest lesson first. */
    private static Response clockInLogs(SchoolServer server, Request r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject log : list(CourseApi.ofStudent(server, r, "clockInLogs"))) {
            if (log.get("clockInType").toString().equals(r.get("clockInType"))
                    && matches(r, log.opt("studentClassId"), log.getString("startTime"))) {
                rows.add(log);
            }
        }
        rows.sort((a, b) -> b.optString("startTime").compareTo(a.optString("startTime")));
        return SchoolServer.page(r, new JSONArray(rows));
    }

    /** Confirm (status 1) or appeal (status 2, with the remark) a record that is still open. */
    private static Response updateStatus(SchoolServer server, Request r) throws Exception {
        JSONObject log = null;
        for (JSONObject l : list(CourseApi.ofStudent(server, r, "clockInLogs"))) {
            if (l.get("id").toString().equals(r.get("clockInLogId"))) log = l;
        }
        if (log == null) throw new ApiError(10002, "考勤记录不存在");
        int status = r.getInt("status", 0);
        if (status != 1 && status != 2) throw new ApiError(10002, "状态错误");
        if (log.optInt("dissentStatus") != 0 || log.optInt("isDissentExpire") != 0) throw new ApiError(10002, "该考勤已确认或已过申诉期");
        log.put("dissentStatus", status);
        if (status == 2) log.put("remark", r.get("remark"));
        return SchoolServer.ok(new JSONArray());
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }
}
