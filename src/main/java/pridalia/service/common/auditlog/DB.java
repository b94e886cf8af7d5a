/*
 * Holds the database and collection names, the index spec and the model list for the audit log.
 * Service.init passes Indexes to MongoUtil.createCollectionAndIndex, and the getModels entry
 * passes Models to Util.getUSNotes, so the USNote texts below become the published field
 * descriptions.
 */
package pridalia.service.common.auditlog;

import pridalia.ubsi.annotation.USNote;
import pridalia.ubsi.annotation.USNotes;
import pridalia.ubsi.common.Util;

public class DB {

    public static final String DB = "common_auditlog"; // 数据库名

    public static final String COL_AuditLog = "auditlog";      // 审计日志表

    /**
     * Flat array pairing the collection name with a list of index key documents, name and domain,
     * both ascending.
     */
    static Object[] Indexes = new Object[]{
            COL_AuditLog, Util.toList(Util.toBson("name", 1), Util.toBson("domain", 1))
    };

    static Class[] Models = new Class[]{AuditLog.class};

    @USNotes("审计日志表")
    public static class AuditLog {
        @USNote("ID")
        public String _id;

        @USNote("数据域")
        public String domain;

        @USNote("用户名")
        public String name;

        @USNote("ip地址")
        public String ip;

        @USNote("MAC地址")
        public String mac;

        /**
         * Milliseconds since the epoch; aggregate reads it this way with $toDate when bucketing
         * logs by day, and compares it with System.currentTimeMillis for its default window.
         */
        @USNote("操作时间戳")
        public long operationTime;

        @USNote("操作类型：登入、登出、新增、修改、删除等")
        public String type;

        @USNote("登录状态：成功 0、失败 -1")
        public int status;

        @USNote("登录失败原因")
        public String failMsg;

        @USNote("操作模块：需要记录操作日志的功能模块名称")
        public String module;

        @USNote("修改前数据：新增操作为空")
        public String before;

        @USNote("修改后数据：删除操作为空")
        public String after;

        @USNote("数据校验：上述数据的hash值 不包括id和创建时间戳 ")
        public String hash;

        @USNote("sessionid ")
        public String sessionId;

        @USNote("创建时间戳")
        public long createTime;
    }
}
