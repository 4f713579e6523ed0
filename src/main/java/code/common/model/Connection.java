/*
 * Builds every server address the app calls as string constants, joined once when the class loads.
 * Each endpoint is a base address plus a fixed path; callers add only the query part after the
 * returned prefix.
 */
package code.common.model;

public class Connection {
    /**
     * The one setting for runs and tests: the system property "school.server" (e.g.
     * "http://127.0.0.1:8080") points every address below at that server; unset, the given
     * addresses stay.
     */
    private static final String kSERVER = System.getProperty("school.server");
    /**
     * Login endpoints use BaseLoginUrl and everything else uses BaseWebUrl; both currently share
     * the same default and the same override.
     */
    public static final String BaseWebUrl = kSERVER != null ? kSERVER : "https://portal.campus.example";
    public static final String BaseLoginUrl = kSERVER != null ? kSERVER : "https://portal.campus.example";

    //url
    public static final String kURL_REGISTER = BaseWebUrl+"/app/account/ajax/register?";
    /**
     * Ends in "phone=", so the caller appends only the phone number; with the property set to S
     * this becomes S + "/app/account/ajax/sendmsg?phone=".
     */
    public static final String kURL_CAPTCHA = BaseWebUrl + "/app/account/ajax/sendmsg?phone=";
    /**
     * Has no "?" and takes no parameters as built here.
     */
    public static final String kURL_CAPTCHA_JPG = BaseWebUrl + "/captcha.jpg";
    public static final String kURL_ISEXIST = BaseWebUrl + "/app/account/ajax/isexist?phone=";
    public static final String kURL_BIND_STUDENT = BaseWebUrl + "/app/student/baseinfo/ajax/getbindstudent?";
    public static final String kURL_SUBJECT_LIST = BaseWebUrl+"/app/student/subject/ajax/listdetail?";
    public static final String kURL_STUDENT_INFO = BaseWebUrl+"/app/student/ajax/get?";
    public static final String kURL_GET_SUBJECT = BaseWebUrl+"/app/student/ajax/getsubject?";
    public static final String kURL_OFFWORK_LIST = BaseWebUrl + "/app/student/ajax/offwork/list?";
    public static final String kURL_OFFWORK_ADD = BaseWebUrl+"/app/student/ajax/offwork/add?";
    public static final String kURL_OFFWORK_DELETE = BaseWebUrl+"/app/student/ajax/offwork/cancel?";
    public static final String kURL_UNBIND = BaseWebUrl+"/app/student/ajax/unbind?";
    public static final String kURL_COMPANY_SCHOOL_GET = BaseWebUrl+"/app/student/companyschool/ajax/get?";
    public static final String kURL_CLOCKIN_LOG = BaseWebUrl+"/app/student/clockinlog/ajax/list?";
    public static final String kURL_RENT_CLOCKIN_LOG = BaseWebUrl+"/app/student/studentrentclockinlog/ajax/list?";
    public static final String kURL_COMMENT_LIST = BaseWebUrl+"/app/student/classcomment/ajax/list?";
    public static final String kURL_COMMENT_UPDATE = BaseWebUrl+"/app/student/classcomment/ajax/update?";
    public static final String kURL_GET_RENT = BaseWebUrl+"/app/student/ajax/getrent?";
    public static final String kURL_HOMEWORK_LIST = BaseWebUrl+"/app/student/homework/ajax/list?";
    public static final String kURL_HOMEWORK_UPDATE = BaseWebUrl+"/app/student/homework/ajax/update?";
    public static final String kURL_HOMEWORK_REPLY_LIST = BaseWebUrl+"/app/student/homework/ajax/listreply?";
    public static final String kURL_HOMEWORK_REPLY_ADD = BaseWebUrl+"/app/student/homework/ajax/reply?";
    /**
     * With the property set to S, this resolves to S + "/app/ajax/login?", since BaseLoginUrl is
     * then S.
     */
    public static final String kURL_LOGIN = BaseLoginUrl+"/app/ajax/login?";
    public static final String kURL_AUTO_LOGIN = BaseLoginUrl+"/app/ajax/quicklogin?";
    public static final String kURL_CHANGEPASSWORD = BaseWebUrl+"/app/account/ajax/changepassword?";
    public static final String kURL_UPDATE_PASSWORD = BaseWebUrl+"/app/account/ajax/updatepassword?";
    /**
     * Unlike its neighbours it ends without "?", so any query a caller adds must bring its own
     * separator.
     */
    public static final String kURL_LOGOUT = BaseWebUrl+"/app/ajax/logout";
    public static final String kURL_COMPANY_INFO = BaseWebUrl + "/app/student/company/ajax/get?";
    public static final String kURL_COMMENT_COUNT = BaseWebUrl + "/app/student/classcomment/ajax/getunreadcount?";
    public static final String kURL_HOMEWORK_COUNT = BaseWebUrl + "/app/student/homework/ajax/getunreadcount?";
    /**
     * Image hosts are not built from BaseWebUrl: overridden they become the server plus "/image"
     * or "/upload", otherwise they point at separate default hosts.
     */
    public static final String kURL_BROWSE_IMAGE = kSERVER != null ? kSERVER + "/image" : "https://cdn.campus.example";
    public static final String kURL_UPDATE_IMAGE = kSERVER != null ? kSERVER + "/upload" : "https://image-YOUR_APP_ID.cos.ap-guangzhou.myqcloud.com";
    public static final String kURL_GET_SIGN = BaseWebUrl+"/app/student/image/ajax/getsign?";
    /**
     * These three payment-order paths have no "/ajax/" segment, unlike most other student
     * endpoints.
     */
    public static final String kURL_APP_PAY_ORDER_DETAIL = BaseWebUrl+"/app/student/apppayorder/get?";
    public static final String kURL_APP_PAY_ORDER_ALIPAY_REQUEST = BaseWebUrl+"/app/student/apppayorder/alipayrequestpayment?";
    public static final String kURL_APP_PAY_ORDER_LIST = BaseWebUrl+"/app/student/apppayorder/list?";
    public static final String kURL_APP_PUSH_MESSAGE = BaseWebUrl+"/app/student/apppushmessage/ajax/list?";
    public static final String kURL_LIST_ALL_TEACHER = BaseWebUrl+"/app/student/teacher/ajax/listall?";
    public static final String kURL_UPDATE_LOG = BaseWebUrl+"/app/student/updatelog/get?";
    public static final String kURL_UNREGISTER = BaseWebUrl + "/app/student/account/ajax/unregister?";
    public static final String kURL_LIST_SCHEDULE = BaseWebUrl + "/app/student/classtimeschedule/ajax/list?";
    public static final String kURL_LIST_PARAMS = BaseWebUrl + "/app/student/companyschool/ajax/listparams?";
    public static final String kURL_CLOCK_IN_LOG_UPDATE_STATUS =BaseWebUrl + "/app/student/clockinlog/ajax/updatestatus?";
}
