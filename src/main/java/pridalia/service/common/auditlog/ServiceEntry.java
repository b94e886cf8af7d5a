/*
 * Declares the audit log entry points that Service inherits, for writing, checking, reading and
 * summarising records. Each entry builds a new dao.AuditLog per call and forwards its arguments in
 * order, so no state carries between calls here. Only aggregate does work of its own. It assembles
 * $match, $project, $group and $sort stages as JSON text, joins them into one JSON array and
 * parses that into maps for the dao. In aggregate, a null boxed argument drops that filter.
 */
package pridalia.service.common.auditlog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pridalia.service.common.auditlog.dao.AuditLog;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry {
    /**
     * The fields mirror DB.AuditLog except _id, hash and createTime, which the caller does not
     * supply; the returned string comes straight from the dao.
     */
    @USEntry(
            tips = "增加审计日志",
            params = {
                    @USParam(name = "domain", tips = "数据域"),
                    @USParam(name = "name", tips = "用户名"),
                    @USParam(name = "ip", tips = "ip地址"),
                    @USParam(name = "mac", tips = "mac地址"),
                    @USParam(name = "operationTime", tips = "操作时间戳 long"),
                    @USParam(name = "type", tips = "操作类型：登入、登出、新增、修改、删除等"),
                    @USParam(name = "status", tips = "登录状态：成功 0、失败 -1 int"),
                    @USParam(name = "failMsg", tips = "登录失败原因"),
                    @USParam(name = "module", tips = "操作模块：需要记录操作日志的功能模块名称"),
                    @USParam(name = "before", tips = "修改前数据：新增操作为空"),
                    @USParam(name = "after", tips = "修改后数据：删除操作为空"),
                    @USParam(name = "sessionId", tips = "sessionId")
            },
            readonly = false,
            timeout = 30,
            result = "本轮处理的结果描述"
    )
    public String addAuditLog(ServiceContext ctx, String domain, String name, String ip, String mac, Long
            operationTime, String type, Integer status, String failMsg, String module, String before, String after, String sessionId) throws Exception {
        AuditLog log = new AuditLog();
        return log.addAuditLog(domain, name, ip, mac, operationTime, type, status, failMsg, module, before, after, sessionId);
    }

    /**
     * Takes the same fields as addAuditLog plus the record id; the boolean comes straight from the
     * dao's checkAuditLogHash.
     */
    @USEntry(
            tips = "校验审计日志项Hash值, 返回boolean true成功 false失败",
            params = {
                    @USParam(name = "id", tips = "id"),
                    @USParam(name = "domain", tips = "数据域"),
                    @USParam(name = "name", tips = "用户名"),
                    @USParam(name = "ip", tips = "ip地址"),
                    @USParam(name = "mac", tips = "mac地址"),
                    @USParam(name = "operationTime", tips = "操作时间戳 long"),
                    @USParam(name = "type", tips = "操作类型：登入、登出、新增、修改、删除等"),
                    @USParam(name = "status", tips = "登录状态：成功 0、失败 -1 int"),
                    @USParam(name = "failMsg", tips = "登录失败原因"),
                    @USParam(name = "module", tips = "操作模块：需要记录操作日志的功能模块名称"),
                    @USParam(name = "before", tips = "修改前数据：新增操作为空"),
                    @USParam(name = "after", tips = "修改后数据：删除操作为空"),
                    @USParam(name = "sessionId", tips = "sessionId")
            },
            readonly = false,
            timeout = 30,
            result = "本轮处理的结果描述"
    )
    public boolean checkAuditLogHash(ServiceContext ctx, String id, String domain, String name, String ip, String
            mac, Long operationTime, String type, Integer status, String failMsg, String module, String before, String after, String sessionId) throws Exception {
        AuditLog log = new AuditLog();
        return log.checkAuditLogHash(id, domain, name, ip, mac, operationTime, type, status, failMsg, module, before, after, sessionId);
    }

    @USEntry(
            tips = "删除审计日志",
            params = {
                    @USParam(name = "id", tips = "删除的id"),
            },
            readonly = false,
            timeout = 30,
            result = "本轮处理的结果描述"
    )
    public void delAuditLog(ServiceContext ctx, String id) throws Exception {
        AuditLog auditLog = new AuditLog();
        auditLog.delAuditLog(id);
    }

    @USEntry(
            tips = "查询审计日志",
            params = {
                    @USParam(name = "id", tips = "id")
            },
            readonly = false,
            timeout = 30,
            result = "本轮处理的结果描述"
    )
    public DB.AuditLog getAuditLog(ServiceContext ctx, String id) throws Exception {
        AuditLog auditLog = new AuditLog();
        return auditLog.getAuditLog(id);
    }

    /**
     * skip and limit are plain ints, unlike the nullable filters, so they cannot arrive as null.
     */
    @USEntry(
            tips = "审计日志列表",
            params = {
                    @USParam(name = "domain", tips = "数据域"),
                    @USParam(name = "name", tips = "用户名，支持模糊查询"),
                    @USParam(name = "ip", tips = "ip地址"),
                    @USParam(name = "mac", tips = "mac地址"),
                    @USParam(name = "startTime", tips = "操作开始时间，时间戳"),
                    @USParam(name = "endTime", tips = "操作结束时间，时间戳"),
                    @USParam(name = "type", tips = "操作类型：登入、登出、新增、修改、删除等"),
                    @USParam(name = "status", tips = "登录状态：成功 0、失败 -1"),
                    @USParam(name = "sessionId", tips = "sessionId"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限"),
            },
            readonly = false,
            timeout = 30,
            result = "本轮处理的结果描述"
    )
    public Object[] listAuditLog(ServiceContext ctx, String domain, String name, String ip, String mac, Long
            startTime, Long endTime, String type, Integer status, String sessionId, int skip, int limit) throws Exception {
        AuditLog auditLog = new AuditLog();
        return auditLog.listAuditLog(domain, name, ip, mac, startTime, endTime, type, status, sessionId, skip, limit);
    }

    // 将字符串转为带引号并已转义的JSON字符串
    private static String toJsonString(String value) {
        return new Gson().toJson(value);
    }

    /**
     * Counts audit logs per day, type and status. Each result is one group whose _id holds the
     * day, type and status and whose amount holds the count, ordered by day.
     */
    @USEntry(
            tips = "聚合查询",
            params = {
                    @USParam(name = "domain", tips = "数据域"),
                    @USParam(name = "name", tips = "用户名"),
                    @USParam(name = "ip", tips = "ip"),
                    @USParam(name = "mac", tips = "MAC地址"),
                    @USParam(name = "sessionid", tips = "sessionid"),
                    @USParam(name = "type", tips = "操作类型：登入、登出、新增、修改、删除等"),
                    @USParam(name = "status", tips = "status"),
                    @USParam(name = "startTime", tips = "操作开始时间"),
                    @USParam(name = "endTime", tips = "操作结束时间"),
            },
            timeout = 100,
            result = "本轮处理的结果描述"
    )
    public List aggregate(ServiceContext ctx, String domain, String name, String ip, String mac, String sessionid,
                          String type, Integer status, Long startTime, Long endTime) throws Exception {

        AuditLog auditLog = new AuditLog();

        // Each filter that is present appends key:value plus a trailing comma; the last comma is
        // stripped before the text is wrapped in $match.
        String match = "";
        List pipeline = new ArrayList();

        if (null != domain) {
            match += "\"domain\":" + toJsonString(domain) + ",";
        }
        if (null != name) {
            match += "\"name\":" + toJsonString(name) + ",";
        }
        if (null != ip) {
            match += "\"ip\":" + toJsonString(ip) + ",";
        }
        if (null != mac) {
            match += "\"mac\":" + toJsonString(mac) + ",";
        }
        if (null != sessionid) {
            match += "\"sessionId\":" + toJsonString(sessionid) + ",";
        }
        if (null != type) {
            match += "\"type\":" + toJsonString(type) + ",";
        }
        // status is an Integer, so it is written as a bare number, not quoted.
        if (null != status) {
            match += "\"status\":" + status + ",";
        }
        // A range needs both ends; if either is missing, the default window of about 180 days
        // ending now applies instead.
        if (null != startTime && null != endTime) {
            match += "\"operationTime\" : { \"$gte\" :  " + startTime + ", \"$lte\" : " + endTime + " },";
        } else {
            // The (long) cast makes the whole product long: 6*30*24*60*60*1000 = 15,552,000,000
            // ms, about 180 days, which would overflow int's maximum of 2,147,483,647.
            match += "\"operationTime\" : { \"$gte\" :  " + (System.currentTimeMillis() - (long) 6 * 30 * 24 * 60 * 60 * 1000) + ", \"$lte\" : " + System.currentTimeMillis() + " },";
        }

        // The operationTime clause is always appended, so match is never empty and this always
        // removes its final comma.
        if (match.substring(match.length() - 1, match.length()).equals(",")) {
            match = match.substring(0, match.length() - 1);
        }
        match = "{\"$match\":{ " + match + "}}";
        pipeline.add(match);

        // 转换dataformat 项目 type status operationTime dt
        String project = "{\"$project\":{\"type\":\"$type\",\"status\":\"$status\",\"operationTime\":1,\"dt\":{\"$dateToString\":{\"format\":\"%Y-%m-%d\",\"date\":{\"$add\":[{\"$toDate\":\"$operationTime\"}]}}}}}";

        // 分组 累加
        String group = "{\"$group\":{\"_id\":{\"operationTime\":\"$dt\",\"type\":\"$type\",\"status\":\"$status\"},\"amount\":{\"$sum\":1}}}";

        // 以操作时间排序
        String sort = "{\"$sort\":{\"_id.operationTime\":1}}";

        // Stage order matters. $project adds dt, the yyyy-mm-dd day of operationTime read as epoch
        // milliseconds, in UTC by default. $group then keys on dt, type and status and sums 1 into
        // amount. $sort orders by that day string, which sorts chronologically because it is
        // zero-padded and year first. For example, two logins with status 0 on the same day become
        // one group with amount 2.
        pipeline.add(project);
        pipeline.add(group);
        pipeline.add(sort);

        Gson gson = new Gson();
        // ArrayList.toString yields [a, b, c] with each stage string verbatim, and because every
        // element is a JSON object this is a valid JSON array; Gson turns it into a List of Maps,
        // one per stage.
        List<Map> stages = gson.fromJson(pipeline.toString(), new TypeToken<List<Map>>() {
        }.getType());

        // The dao receives the stages already parsed, and its result is returned to the caller as
        // is.
        return auditLog.aggregate(stages);
    }

}
