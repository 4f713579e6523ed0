/*
 * Part of the school server's stand-in (see SchoolServer): the student's classes and lessons, which
 * the timetable, leave, attendance, homework and remark screens share.
 * Store keys: classes [{studentId, studentClassId, classType, subjectLevelId, classId, subjectName,
 * subjectLevelName, className, hideStudentAppLessonCount, leftLessonCount, subClassList, ...}],
 * lessons [{id, studentId, startTime, endTime ("yyyy-MM-dd HH:mm:ss"), classType, className,
 * subjectName, studentOffworkStatus, ...}]; a lesson's weekDay, classStartTime and classEndTime are
 * derived from its times, its studentOffworkStatus from the leave requests that cover it (LeaveApi).
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

class CourseApi {

    static void register(SchoolServer server) {
        server.on("/app/student/ajax/getsubject", r -> SchoolServer.page(r, ofStudent(server, r, "classes")));
        server.on("/app/student/classtimeschedule/ajax/list", r -> lessons(server, r));
    }

    /** The elements of the store's array that belong to the request's student. */
    static JSONArray ofStudent(SchoolServer server, Request r, String key) throws Exception {
        server.student(r);
        JSONArray all = server.array(key);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).get("studentId").toString().equals(r.get("studentId"))) rows.put(all.get(i));
        }
        return rows;
    }

    /** The student's lessons that start between startTime and endTime; a lesson that a leave
     *  request covers shows its status (LeaveApi). */
    private static Response lessons(SchoolServer server, Request r) throws Exception {
        JSONArray mine = ofStudent(server, r, "lessons");
        JSONArray rows = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < mine.length(); i++) {
            JSONObject lesson = new JSONObject(mine.getJSONObject(i).toString());
            String leave = LeaveApi.leaveOf(server, lesson);
            if (leave != null) lesson.put("studentOffworkStatus", leave);
            String start = lesson.getString("startTime");
            if (start.compareTo(r.get("startTime")) < 0 || start.compareTo(r.get("endTime")) > 0) continue;
            Calendar day = Calendar.getInstance();
            day.setTime(format.parse(start));
            lesson.put("weekDay", (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
            lesson.put("classStartTime", start.substring(11));
            lesson.put("classEndTime", lesson.getString("endTime").substring(11));
            rows.put(lesson);
        }
        return SchoolServer.rows(rows);
    }
}
