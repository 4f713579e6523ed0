/*
 * Part of the school server's stand-in (see SchoolServer): log-in, session and home endpoints.
 * Store keys: accounts [{areaCode, phone, password, students: [studentId]}], students [{studentId,
 * studentName, sex, schoolId, ...}], schools [{schoolId, companyName, schoolName, schoolAddress,
 * schoolPhone1, schoolWorkTime, showStudentAppOffwork, studentAppHideClockInLog,
 * studentAppConfirmClassClockIn, ...}], updates [{versionNum, forceUpdate, content, downloadUrl,
 * downloadType}], messages [{id, targetId, schoolId, companyId, isShow, type, title, message,
 * createTime}], sessions {token: {areaCode, phone, captcha}}.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import schoolserver.SchoolServer.ApiError;
import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

class AccountApi {
    /** Wrong passwords in a row after which the login asks for the captcha. */
    static final int FAILURES_BEFORE_CAPTCHA = 3;

    static void register(SchoolServer server) {
        server.on("/app/ajax/login", r -> login(server, r));
        server.on("/app/ajax/quicklogin", r -> quickLogin(server, r));
        server.on("/app/ajax/logout", r -> logout(server, r));
        server.on("/captcha.jpg", r -> captcha(server, r));
        server.on("/app/student/updatelog/get", r -> update(server, r));
        server.on("/app/student/baseinfo/ajax/getbindstudent", r -> bindStudents(server, r));
        server.on("/app/student/companyschool/ajax/listparams", r -> schoolParams(server, r));
        server.on("/app/student/apppushmessage/ajax/list", r -> pushMessages(server, r));
    }

    private static Response login(SchoolServer server, Request r) throws Exception {
        JSONObject sessions = server.object("sessions");
        String token = r.cookieToken != null && sessions.has(r.cookieToken) ? r.cookieToken : server.newToken();
        JSONObject session = sessions.optJSONObject(token);
        if (session == null) {
            session = new JSONObject();
            sessions.put(token, session);
        }
        JSONObject account = accountOf(server, r.get("areaCode"), r.get("userName"));
        int failures = account == null ? 0 : account.optInt("failures");
        if (failures >= FAILURES_BEFORE_CAPTCHA
                && (!session.has("captcha") || !session.getString("captcha").equals(r.get("captchCode")))) {
            session.remove("captcha");
            return answer(10003, "请输入正确的图形验证码", token);
        }
        if (account == null || !account.getString("password").equals(r.get("passWord"))) {
            if (account == null) return answer(10002, "账号或密码错误", token);
            account.put("failures", failures + 1);
            session.remove("captcha");
            if (failures + 1 >= FAILURES_BEFORE_CAPTCHA) return answer(10003, "密码错误次数过多，请输入图形验证码", token);
            return answer(10002, "账号或密码错误", token);
        }
        account.put("failures", 0);
        sessions.put(token, new JSONObject().put("areaCode", account.getString("areaCode")).put("phone", account.getString("phone")));
        return answer(0, "", token);
    }

    private static Response answer(int error, String msg, String token) throws Exception {
        JSONArray data = new JSONArray().put(new JSONObject());
        return Response.json(SchoolServer.envelope(error, msg, data)).cookie(token);
    }

    private static Response quickLogin(SchoolServer server, Request r) throws Exception {
        JSONObject session = server.object("sessions").optJSONObject(r.get("token") == null ? "" : r.get("token"));
        if (session == null || !session.optString("phone").equals(r.get("userName"))
                || !session.optString("areaCode").equals(r.get("areaCode"))) {
            return Response.json(SchoolServer.envelope(SchoolServer.ERROR_TOKEN, "登录已失效，请重新登录", new JSONArray()));
        }
        server.account(r);
        return Response.json(SchoolServer.envelope(0, "", new JSONArray().put(new JSONObject())));
    }

    private static Response logout(SchoolServer server, Request r) throws Exception {
        server.account(r);
        server.object("sessions").remove(r.cookieToken);
        return SchoolServer.ok(new JSONArray());
    }

    /** A new five-digit code for the cookie's session, drawn into a PNG. */
    private static Response captcha(SchoolServer server, Request r) throws Exception {
        JSONObject session = r.cookieToken == null ? null : server.object("sessions").optJSONObject(r.cookieToken);
        if (session == null) return Response.status(404);
        String code = server.digits(5);
        session.put("captcha", code);
        return Response.bytes("image/png", png(code));
    }

    private static Response update(SchoolServer server, Request r) throws Exception {
        server.account(r);
        JSONArray updates = server.array("updates");
        JSONObject newest = null;
        for (int i = 0; i < updates.length(); i++) {
            JSONObject u = updates.getJSONObject(i);
            if (u.getInt("versionNum") > r.getInt("versionNum", 0) && (newest == null || u.getInt("versionNum") > newest.getInt("versionNum"))) {
                newest = u;
            }
        }
        return SchoolServer.ok(newest == null ? new JSONArray() : new JSONArray().put(newest));
    }

    private static Response bindStudents(SchoolServer server, Request r) throws Exception {
        JSONArray bound = server.account(r).optJSONArray("students");
        JSONArray rows = new JSONArray();
        String[] schoolKeys = {"companyName", "schoolName", "schoolAddress", "schoolPhone1", "schoolWorkTime"};
        for (int i = 0; bound != null && i < bound.length(); i++) {
            JSONObject student = server.find("students", "studentId", bound.get(i));
            JSONObject school = server.find("schools", "schoolId", student.get("schoolId"));
            JSONObject row = new JSONObject();
            row.put("studentId", student.get("studentId").toString());
            row.put("schoolId", student.get("schoolId").toString());
            row.put("studentName", student.getString("studentName"));
            row.put("sex", student.get("sex").toString());
            for (String key : schoolKeys) row.put(key, school.optString(key, ""));
            rows.put(row);
        }
        return SchoolServer.rows(rows);
    }

    private static Response schoolParams(SchoolServer server, Request r) throws Exception {
        server.student(r);
        JSONObject school = server.find("schools", "schoolId", r.get("schoolId"));
        if (school == null) throw new ApiError(10002, "校区不存在");
        JSONObject params = new JSONObject();
        for (String key : new String[]{"showStudentAppOffwork", "studentAppHideClockInLog", "studentAppConfirmClassClockIn"}) {
            params.put(key, school.optInt(key));
        }
        return SchoolServer.ok(new JSONArray().put(params));
    }

    /** The messages of the account's students newer than createTime. */
    private static Response pushMessages(SchoolServer server, Request r) throws Exception {
        server.student(r);
        JSONArray bound = server.account(r).getJSONArray("students");
        String after = r.get("createTime") == null ? "" : r.get("createTime");
        JSONArray messages = server.array("messages");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            boolean mine = false;
            for (int j = 0; j < bound.length(); j++) {
                mine |= bound.get(j).toString().equals(message.get("targetId").toString());
            }
            if (mine && message.getString("createTime").compareTo(after) > 0) rows.put(message);
        }
        return SchoolServer.rows(rows);
    }

    static JSONObject accountOf(SchoolServer server, String areaCode, String phone) throws Exception {
        JSONArray accounts = server.array("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("areaCode").equals(areaCode) && account.getString("phone").equals(phone)) return account;
        }
        return null;
    }

    // ---- the captcha image: digits of a 3x5 pixel font, scaled, as a greyscale PNG ----

    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    static byte[] png(String code) throws Exception {
        int scale = 6, width = (code.length() * 4 + 1) * scale, height = 7 * scale;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int cx = x / scale - 1, cy = y / scale - 1, digit = cx / 4, col = cx % 4;
                boolean ink = cx >= 0 && cy >= 0 && cy < 5 && col < 3 && digit < code.length()
                        && DIGITS[code.charAt(digit) - '0'].charAt(cy * 3 + col) == '1';
                raw.write(ink ? 0x20 : 0xF0);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(zipped)) {
            deflater.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 0, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
