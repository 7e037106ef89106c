/*
 * Holds one process-wide, de-duplicated list of scanned codes tied to a shop id, and joins the
 * codes into a comma-separated string for requests.
 */
package cn.calnovo.sj.util;

import java.util.ArrayList;
import java.util.List;

public class CodeUtil {

    public static String shopid="0";

    private static List<String> codeList = new ArrayList<>();

    public static void addCode(String code) {
        if (!codeList.contains(code)) {
            codeList.add(code);
        }
    }

    public static String getCode() {
        if (codeList.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(codeList.get(0));
            // Example: the codes a, b and c join to "a,b,c", while an empty list returns "" above.
            for (int i = 1, len = codeList.size(); i < len; i++) {
                sb.append("," + codeList.get(i));
            }
            return sb.toString();
        }
    }

    public static void remove(String code) {
        codeList.remove(code);
    }


    /**
     * An empty id always empties the list and leaves shopid unchanged. Any other id clears the
     * list only when it differs from shopid, so returning to the same shop keeps the earlier
     * scans.
     */
    public static void clear(String id) {
        if("".equals(id)){
            codeList.clear();
        }else{
            if(!shopid.equals(id)){
                shopid = id;
                codeList.clear();
            }
        }

    }

    public static int getSize() {
        return codeList.size();
    }

}
