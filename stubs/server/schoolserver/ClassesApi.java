/*
 * Part of the school server's stand-in (see SchoolServer): teachers, rentals and orders.
 * Store keys: teachers [{id, name, schoolId}], rents [{id, name}], studentRents [{id, studentId,
 * rentId, leftCount, hideStudentAppLessonCount, validDate}], rentClockIns [{id, studentId,
 * studentRentId, rentId, createTime}], orders [{id (text), studentId, schoolId, companyId, type,
 * status, refundStatus, payAmt, createTime, detail, repayOrders, fromStudentId (type 10: the
 * student who gave)}], payMethods [{schoolId, huifuStatus}]: the pay methods a school allows, as
 * bits (2 WeChat, 8 Alipay).
 * Orders are billing: nothing here pays one. The Alipay request answers a payment code and leaves
 * the order unpaid.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import schoolserver.SchoolServer.ApiError;
import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

class ClassesApi {

    static void register(SchoolServer server) {
        server.on("/app/student/teacher/ajax/listall", r -> teachers(server, r));
        server.on("/app/student/ajax/getrent", r -> rents(server, r));
        server.on("/app/student/studentrentclockinlog/ajax/list", r -> rentClockIns(server, r));
        server.on("/app/student/apppayorder/list", r -> orders(server, r));
        server.on("/app/student/apppayorder/get", r -> SchoolServer.ok(new JSONArray().put(order(server, r))));
        server.on("/app/student/apppayorder/alipayrequestpayment", r -> alipay(server, r));
    }

    /** D4: the teachers of the student's school. */
    private static Response teachers(SchoolServer server, Request r) throws Exception {
        Object schoolId = server.student(r).get("schoolId");
        JSONArray teachers = server.array("teachers");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject teacher = teachers.getJSONObject(i);
            if (!teacher.get("schoolId").toString().equals(schoolId.toString())) continue;
            JSONObject info = new JSONObject().put("id", teacher.getInt("id")).put("name", teacher.getString("name"));
            rows.put(new JSONObject().put("teacherInfo", info).put("teacherSubjectLevel", JSONObject.NULL));
        }
        return SchoolServer.ok(new JSONArray().put(new JSONObject().put("data", rows)));
    }

    /** D3: the student's rentals, each with its rent. */
    private static Response rents(SchoolServer server, Request r) throws Exception {
        JSONArray mine = CourseApi.ofStudent(server, r, "studentRents");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < mine.length(); i++) {
            JSONObject studentRent = mine.getJSONObject(i);
            rows.put(new JSONObject().put("studentRent", studentRent)
                    .put("rent", server.find("rents", "id", studentRent.get("rentId"))));
        }
        return SchoolServer.page(r, rows);
    }

    /** D3: the clock-ins of one rental of the student, newest first. */
    private static Response rentClockIns(SchoolServer server, Request r) throws Exception {
        JSONArray mine = CourseApi.ofStudent(server, r, "rentClockIns");
        JSONArray rows = new JSONArray();
        for (int i = mine.length() - 1; i >= 0; i--) {
            JSONObject clockIn = mine.getJSONObject(i);
            if (clockIn.get("studentRentId").toString().equals(r.get("studentRentId"))
                    && clockIn.get("rentId").toString().equals(r.get("rentId"))) rows.put(clockIn);
        }
        return SchoolServer.page(r, rows);
    }

    /** D3 of {order}: the orders of the student (and the transfers it gave), newest first. */
    private static Response orders(SchoolServer server, Request r) throws Exception {
        server.student(r);
        JSONArray orders = server.array("orders");
        JSONArray rows = new JSONArray();
        for (int i = orders.length() - 1; i >= 0; i--) {
            if (isMine(orders.getJSONObject(i), r)) rows.put(new JSONObject().put("order", orders.get(i)));
        }
        return SchoolServer.page(r, rows);
    }

    private static boolean isMine(JSONObject order, Request r) throws Exception {
        return order.get("studentId").toString().equals(r.get("studentId"))
                || order.optString("fromStudentId").equals(r.get("studentId"));
    }

    /** The order of the request's id with the pay methods of its school. */
    private static JSONObject order(SchoolServer server, Request r) throws Exception {
        server.student(r);
        JSONObject order = server.find("orders", "id", r.get("id"));
        if (order == null || !isMine(order, r)) throw new ApiError(10002, "订单不存在");
        JSONObject methods = server.find("payMethods", "schoolId", order.get("schoolId"));
        return new JSONObject(order.toString()).put("huifuStatus", methods == null ? 0 : methods.getInt("huifuStatus"));
    }

    /** D1 {qrCode}: a payment code for an unpaid order; the order stays unpaid. */
    private static Response alipay(SchoolServer server, Request r) throws Exception {
        JSONObject order = order(server, r);
        if (order.getInt("status") != 0) throw new ApiError(10002, "订单不是待支付状态");
        if ((order.getInt("huifuStatus") & 8) == 0) throw new ApiError(10002, "校区未开通支付宝支付");
        String qrCode = "qr-" + order.getString("id") + "-" + server.digits(8);
        server.find("orders", "id", r.get("id")).put("qrCode", qrCode);
        return SchoolServer.ok(new JSONArray().put(new JSONObject().put("qrCode", qrCode)));
    }
}
