package pridalia.service.common.auditlog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Day bounds in the JVM's default time zone, so that a time range covers whole days.
 */
public class TimeUtil {

    // 当天的第一毫秒
    public static long getStartTime(Long time) {
        ZoneId zone = ZoneId.systemDefault();
        return Instant.ofEpochMilli(time).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
    }

    // 当天的最后一毫秒
    public static long getEndTime(Long time) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate next = Instant.ofEpochMilli(time).atZone(zone).toLocalDate().plusDays(1);
        return next.atStartOfDay(zone).toInstant().toEpochMilli() - 1;
    }
}
