/*
 * Holds one key/value pair and joins lists of pairs into a query-style string.
 */
package code.common.controller.httprequest;

import java.util.List;

public class MyHttpParameters {

    public String key;
    public String value;

    public MyHttpParameters(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Values are not URL-encoded, and every pair ends with '&'. For example [(a,1),(b,2)] gives
     * "a=1&b=2&", and an empty list gives "".
     */
    public static String parameterstoString(List<MyHttpParameters> paramList) {
        StringBuffer sb = new StringBuffer();

        for (MyHttpParameters params : paramList) {
            sb.append(params.key + "=" + params.value + "&");
        }

        return sb.toString();
    }

}
