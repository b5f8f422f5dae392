// Stand-in for the host platform's internationalisation service: a user's display formats.
// Reads state entity "bos_user": dateformat (a SimpleDateFormat pattern); without one "yyyy-MM-dd".
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    public static FormatObject getUserFormat(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        String pattern = user == null ? null : user.getString("dateformat");
        return new FormatObject(new DateFormatObject(
                pattern == null || pattern.isEmpty() ? DEFAULT_DATE_FORMAT : pattern));
    }

    /** A user's formats. */
    public static class FormatObject {
        private final DateFormatObject dateFormat;

        FormatObject(DateFormatObject dateFormat) {
            this.dateFormat = dateFormat;
        }

        public DateFormatObject getDateFormat() {
            return dateFormat;
        }
    }

    /** A user's date format. */
    public static class DateFormatObject {
        private final String dateFormat;

        DateFormatObject(String dateFormat) {
            this.dateFormat = dateFormat;
        }

        public String getDateFormat() {
            return dateFormat;
        }
    }
}
