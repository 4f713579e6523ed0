/*
 * Part of the school server's stand-in (see SchoolServer): account and school pages (register,
 * forgotten password, change password, unbind, unregister, student info, company, school details and
 * subjects).
 * Store keys: smsCodes {"areaCode:phone": {code, expireTime}} (what sendmsg would have texted; a test
 * reads the code there), studentInfo [{studentId, cardNumber, enterSchoolTime, arrearage, point,
 * balance, deposit, otherInfo}], companies [{companyName, companyIntroduction}] (its campuses are the
 * schools of that companyName), campuses [{schoolId, telNum1, telNum2, address, latitude, longitude}],
 * subjects [{schoolId, subjectName}].
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import schoolserver.SchoolServer.ApiError;
import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

class ProfileApi {
    /** The error of a number that has an account (isexist, register). */
    static final int ERROR_REGISTERED = 10012;
    /** The error of an SMS code that was sent but has expired (changepassword: "超时修改"). */
    static final int ERROR_CODE_EXPIRED = 1;
    static final int CODE_MINUTES = 10;

    static void register(SchoolServer server) {
        server.on("/app/account/ajax/isexist", r -> isExist(server, r));
        server.on("/app/account/ajax/sendmsg", r -> sendCode(server, r));
        server.on("/app/account/ajax/register", r -> registerAccount(server, r));
        server.on("/app/account/ajax/changepassword", r -> resetPassword(server, r));
        server.on("/app/account/ajax/updatepassword", r -> updatePassword(server, r));
        server.on("/app/student/ajax/unbind", r -> unbind(server, r));
        server.on("/app/student/account/ajax/unregister", r -> unregister(server, r));
        server.on("/app/student/ajax/get", r -> studentInfo(server, r));
        server.on("/app/student/company/ajax/get", r -> company(server, r));
        server.on("/app/student/companyschool/ajax/get", r -> campus(server, r));
        server.on("/app/student/subject/ajax/listdetail", r -> subjects(server, r));
    }

    private static Response isExist(SchoolServer server, Request r) throws Exception {
        if (AccountApi.accountOf(server, r.get("areaCode"), r.get("phone")) != null) {
            throw new ApiError(ERROR_REGISTERED, "该手机号已注册");
        }
        return SchoolServer.ok(new JSONArray());
    }

    /** Keeps a new code for (areaCode, phone), valid CODE_MINUTES; nothing texts it. */
    private static Response sendCode(SchoolServer server, Request r) throws Exception {
        if (r.get("phone") == null || r.get("phone").isEmpty() || r.get("areaCode") == null) {
            throw new ApiError(10002, "请输入手机号码");
        }
        Date expires = new Date(new Date().getTime() + CODE_MINUTES * 60_000L);
        server.object("smsCodes").put(r.get("areaCode") + ":" + r.get("phone"), new JSONObject()
                .put("code", server.digits(6))
                .put("expireTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expires)));
        return SchoolServer.ok(new JSONArray());
    }

    /** Checks the code sent to (areaCode, phone) and uses it up. */
    private static void useCode(SchoolServer server, Request r) throws Exception {
        String key = r.get("areaCode") + ":" + r.get("phone");
        JSONObject sent = server.object("smsCodes").optJSONObject(key);
        if (sent == null || !sent.getString("code").equals(r.get("code"))) throw new ApiError(10005, "验证码错误");
        server.object("smsCodes").remove(key);
        if (sent.getString("expireTime").compareTo(SchoolServer.now()) < 0) {
            throw new ApiError(ERROR_CODE_EXPIRED, "验证码已过期");
        }
    }

    private static Response registerAccount(SchoolServer server, Request r) throws Exception {
        if (AccountApi.accountOf(server, r.get("areaCode"), r.get("phone")) != null) {
            throw new ApiError(ERROR_REGISTERED, "该手机号已注册");
        }
        useCode(server, r);
        server.array("accounts").put(new JSONObject().put("areaCode", r.get("areaCode")).put("phone", r.get("phone"))
                .put("password", r.get("password")).put("students", new JSONArray()));
        return SchoolServer.ok(new JSONArray());
    }

    private static Response resetPassword(SchoolServer server, Request r) throws Exception {
        JSONObject account = AccountApi.accountOf(server, r.get("areaCode"), r.get("phone"));
        if (account == null) throw new ApiError(10002, "此手机号尚未注册");
        useCode(server, r);
        account.put("password", r.get("password")).put("failures", 0);
        return SchoolServer.ok(new JSONArray());
    }

    private static Response updatePassword(SchoolServer server, Request r) throws Exception {
        JSONObject account = server.account(r);
        if (!account.getString("password").equals(r.get("oldPassword"))) throw new ApiError(10006, "原密码错误");
        account.put("password", r.get("newPassword"));
        return SchoolServer.ok(new JSONArray());
    }

    private static Response unbind(SchoolServer server, Request r) throws Exception {
        server.student(r);
        JSONArray bound = server.account(r).getJSONArray("students");
        for (int i = bound.length() - 1; i >= 0; i--) {
            if (bound.get(i).toString().equals(r.get("studentId"))) bound.remove(i);
        }
        return SchoolServer.ok(new JSONArray());
    }

    /** Removes the account (with its bind rows) and every session of it. */
    private static Response unregister(SchoolServer server, Request r) throws Exception {
        JSONObject account = server.account(r);
        if (!account.getString("password").equals(r.get("password"))) throw new ApiError(10006, "密码错误");
        JSONArray accounts = server.array("accounts");
        for (int i = accounts.length() - 1; i >= 0; i--) {
            if (accounts.get(i) == account) accounts.remove(i);
        }
        JSONObject sessions = server.object("sessions");
        for (Iterator<String> tokens = sessions.keys(); tokens.hasNext(); ) {
            JSONObject session = sessions.getJSONObject(tokens.next());
            if (session.optString("phone").equals(account.getString("phone"))
                    && session.optString("areaCode").equals(account.getString("areaCode"))) {
                tokens.remove();
            }
        }
        return SchoolServer.ok(new JSONArray());
    }

    private static Response studentInfo(SchoolServer server, Request r) throws Exception {
        JSONObject student = server.student(r);
        JSONObject info = new JSONObject().put("name", student.getString("studentName")).put("sex", student.get("sex").toString());
        copy(server.find("studentInfo", "studentId", r.get("studentId")), info, "studentId");
        return SchoolServer.ok(new JSONArray().put(info));
    }

    /** The student's company and its campuses; join "1" where the account has a student bound. */
    private static Response company(SchoolServer server, Request r) throws Exception {
        JSONObject student = server.student(r);
        String name = server.find("schools", "schoolId", student.get("schoolId")).getString("companyName");
        JSONObject company = server.find("companies", "companyName", name);
        JSONArray bound = server.account(r).getJSONArray("students");
        JSONArray campuses = new JSONArray();
        JSONArray schools = server.array("schools");
        for (int i = 0; i < schools.length(); i++) {
            JSONObject school = schools.getJSONObject(i);
            if (!school.getString("companyName").equals(name)) continue;
            String join = "0";
            for (int j = 0; j < bound.length(); j++) {
                JSONObject other = server.find("students", "studentId", bound.get(j));
                if (other.get("schoolId").toString().equals(school.get("schoolId").toString())) join = "1";
            }
            campuses.put(new JSONObject().put("schoolId", school.get("schoolId").toString())
                    .put("schoolName", school.getString("schoolName")).put("join", join));
        }
        JSONObject answer = new JSONObject().put("companyName", name)
                .put("companyIntroduction", company == null ? "" : company.optString("companyIntroduction"))
                .put("companySchools", campuses);
        return SchoolServer.ok(new JSONArray().put(answer));
    }

    private static Response campus(SchoolServer server, Request r) throws Exception {
        server.student(r);
        if (server.find("schools", "schoolId", r.get("id")) == null) throw new ApiError(10002, "校区不存在");
        JSONObject answer = new JSONObject();
        copy(server.find("campuses", "schoolId", r.get("id")), answer, "schoolId");
        return SchoolServer.ok(new JSONArray().put(answer));
    }

    private static Response subjects(SchoolServer server, Request r) throws Exception {
        server.student(r);
        JSONArray all = server.array("subjects");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject subject = all.getJSONObject(i);
            if (subject.get("schoolId").toString().equals(r.get("schoolId"))) {
                rows.put(new JSONObject().put("subjectName", subject.getString("subjectName")));
            }
        }
        return SchoolServer.rows(rows);
    }

    /** Copies the row's values (if there is a row) as text, except its id column. */
    private static void copy(JSONObject row, JSONObject to, String idKey) throws Exception {
        if (row == null) return;
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals(idKey)) to.put(key, row.get(key).toString());
        }
    }
}
