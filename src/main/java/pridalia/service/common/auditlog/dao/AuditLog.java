/*
 * Stores, checks, updates, queries and deletes audit-log records in the MongoDB collection named
 * by DB.COL_AuditLog, reached through Service.MongoDBInst. Before inserting, each text field that
 * is null or the literal string "null" becomes an empty string, a null operation time becomes the
 * current time and a null status becomes 0. The normalized fields are then concatenated in a fixed
 * order and hashed with MD5 into the hash field. checkAuditLogHash repeats the same normalization
 * and concatenation and compares the digest with the stored one, so the two methods must keep
 * identical field handling and order.
 */
package pridalia.service.common.auditlog.dao;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

import pridalia.service.common.auditlog.DB;
import pridalia.service.common.auditlog.Service;
import pridalia.service.common.auditlog.TimeUtil;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;

public class AuditLog {

    /**
     * Hashes the platform-default-charset bytes of the text and returns the digest as lowercase
     * hex. BigInteger with signum 1 reads the bytes as unsigned, and toString(16) drops leading
     * zeros, so the loop pads back to 32 characters; a digest starting with byte 0x0a gives 31
     * digits before padding and "0a…" after.
     */
    public static String md5(String plainText) {
        byte[] secretBytes = null;
        try {
            secretBytes = MessageDigest.getInstance("md5").digest(
                    plainText.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("没有md5这个算法！");
        }
        String md5code = new BigInteger(1, secretBytes).toString(16);
        while (md5code.length() < 32) {
            md5code = "0" + md5code;
        }
        return md5code;
    }

    /**
     * Returns the _id of the inserted record, a newly generated ObjectId rendered as a hex string.
     */
    public String addAuditLog(String domain
            , String name
            , String ip
            , String mac
            , Long operationTime
            , String type
            , Integer status
            , String failMsg
            , String module
            , String before
            , String after
            , String sessionId) throws Exception {
        DB.AuditLog log = new DB.AuditLog();
        if (null != domain && !"null".equals(domain)) {
            log.domain = domain;
        } else {
            log.domain = "";
        }

        if (null != name && !"null".equals(name)) {
            log.name = name;
        } else {
            log.name = "";
        }
        if (null != ip && !"null".equals(ip)) {
            log.ip = ip;
        } else {
            log.ip = "";
        }
        if (null != mac && !"null".equals(mac)) {
            log.mac = mac;
        } else {
            log.mac = "";
        }
        // operationTime is a Long, so the comparison with the string "null" is always false; only
        // a real null falls back to the current time.
        if (null != operationTime && !"null".equals(operationTime)) {
            log.operationTime = operationTime;
        } else {
            log.operationTime = System.currentTimeMillis();
        }
        if (null != type && !"null".equals(type)) {
            log.type = type;
        } else {
            log.type = "";
        }
        // As with operationTime, only a null Integer gives the default status 0.
        if (null != status && !"null".equals(status)) {
            log.status = status;
        } else {
            log.status = 0;
        }
        if (null != failMsg && !"null".equals(failMsg)) {
            log.failMsg = failMsg;
        } else {
            log.failMsg = "";
        }
        if (null != module && !"null".equals(module)) {
            log.module = module;
        } else {
            log.module = "";
        }
        if (null != before && !"null".equals(before)) {
            log.before = before;
        } else {
            log.before = "";
        }
        if (null != after && !"null".equals(after)) {
            log.after = after;
        } else {
            log.after = "";
        }
        if (null != sessionId && !"null".equals(sessionId)) {
            log.sessionId = sessionId;
        } else {
            log.sessionId = "";
        }
        log._id = new ObjectId().toString();
        // operationTime and status are appended as decimal text; for example, 1000 and 1
        // contribute "1000" and "1". _id and createTime are not part of the digest.
        log.hash = md5(log.domain + log.name + log.ip + log.mac + String.valueOf(log.operationTime) + log.type + log.status + log.failMsg + log.module + log.before + log.after + log.sessionId);
        // createTime records when the row was inserted, separately from the caller-supplied
        // operationTime.
        log.createTime = System.currentTimeMillis();
        MongoCollection<DB.AuditLog> col = Service.MongoDBInst.getCollection(DB.COL_AuditLog, DB.AuditLog.class);
        col.insertOne(log);
        return log._id;
    }

    /**
     * Returns true only when a record with this _id exists and its stored hash equals the MD5 of
     * the supplied values after the same defaults addAuditLog applies. The id must be the string
     * form returned by addAuditLog, because the lookup matches a string _id.
     */
    public boolean checkAuditLogHash(String id
            , String domain
            , String name
            , String ip
            , String mac
            , Long operationTime
            , String type
            , Integer status
            , String failMsg
            , String module
            , String before
            , String after
            , String sessionId) throws Exception {
        DB.AuditLog log = new DB.AuditLog();
        if (null != domain && !"null".equals(domain)) {
            log.domain = domain;
        } else {
            log.domain = "";
        }

        if (null != name && !"null".equals(name)) {
            log.name = name;
        } else {
            log.name = "";
        }
        if (null != ip && !"null".equals(ip)) {
            log.ip = ip;
        } else {
            log.ip = "";
        }
        if (null != mac && !"null".equals(mac)) {
            log.mac = mac;
        } else {
            log.mac = "";
        }
        if (null != operationTime && !"null".equals(operationTime)) {
            log.operationTime = operationTime;
        } else {
            log.operationTime = System.currentTimeMillis();
        }
        if (null != type && !"null".equals(type)) {
            log.type = type;
        } else {
            log.type = "";
        }
        if (null != status && !"null".equals(status)) {
            log.status = status;
        } else {
            log.status = 0;
        }
        if (null != failMsg && !"null".equals(failMsg)) {
            log.failMsg = failMsg;
        } else {
            log.failMsg = "";
        }
        if (null != module && !"null".equals(module)) {
            log.module = module;
        } else {
            log.module = "";
        }
        if (null != before && !"null".equals(before)) {
            log.before = before;
        } else {
            log.before = "";
        }
        if (null != after && !"null".equals(after)) {
            log.after = after;
        } else {
            log.after = "";
        }
        if (null != sessionId && !"null".equals(sessionId)) {
            log.sessionId = sessionId;
        } else {
            log.sessionId = "";
        }
        // Must concatenate the same fields in the same order as addAuditLog, or every check fails.
        log.hash = md5(log.domain + log.name + log.ip + log.mac + String.valueOf(log.operationTime) + log.type + log.status + log.failMsg + log.module + log.before + log.after + log.sessionId);
        Document q = new Document("_id", id);
        MongoCollection<DB.AuditLog> col = Service.MongoDBInst.getCollection(DB.COL_AuditLog, DB.AuditLog.class);
        DB.AuditLog auditLog = col.find(q).first();
        if (null != auditLog && auditLog.hash.equals(log.hash)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies props as a $set update only when a record with this _id exists; otherwise nothing
     * happens and no error is raised. The hash is not recomputed, so changing any hashed field
     * makes a later checkAuditLogHash return false.
     */
    public void setAuditLog(String id, Map<String, Object> props) throws Exception {
        Document q = new Document("_id", id);
        MongoCollection<DB.AuditLog> col = Service.MongoDBInst.getCollection(DB.COL_AuditLog, DB.AuditLog.class);
        DB.AuditLog auditLog = col.find(q).first();
        if (auditLog != null) {
            // Removes _id from the caller's own map before it becomes the $set document, because
            // MongoDB does not allow changing a document's _id.
            props.remove("_id");
            col.updateOne(q, new Document("$set", props));
        }
    }

    /**
     * Returns null when no record has this _id, since first() yields null on an empty result.
     */
    public DB.AuditLog getAuditLog(String id) throws Exception {
        Document q = new Document("_id", id);
        MongoCollection<DB.AuditLog> col = Service.MongoDBInst.getCollection(DB.COL_AuditLog, DB.AuditLog.class);
        return col.find(q).first();
    }

    /**
     * Every stage must be a Map; each one is replaced in place by a Document, so the caller's list
     * is changed. All results are read into memory before returning.
     */
    public List aggregate(List pipeline) throws Exception {
        for (int i = 0; i < pipeline.size(); ++i) {
            pipeline.set(i, new Document((Map) pipeline.get(i)));
        }
        // Uses the untyped collection so results decode as Document, which the cast when reading
        // the cursor depends on.
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_AuditLog);
        AggregateIterable<DB.AuditLog> aggregateIterable = col.aggregate(pipeline);
        MongoCursor cursor = aggregateIterable.iterator();
        ArrayList<Document> documents = new ArrayList<Document>();
        while (cursor.hasNext()) {
            documents.add((Document) cursor.next());
        }
        return documents;
    }

    /**
     * Deletes at most one record; an unknown id deletes nothing.
     */
    public void delAuditLog(String id) throws Exception {
        Document q = new Document();
        q.put("_id", id);
        MongoCollection<DB.AuditLog> col = Service.MongoDBInst.getCollection(DB.COL_AuditLog, DB.AuditLog.class);
        col.deleteOne(q);
    }

    /**
     * Returns a two-element array: the total count of matching records, and one page from
     * MongoUtil.query sorted by _id descending with the given skip and limit. A null argument
     * leaves its field out of the filter; the other fields match exactly, except name.
     */
    public Object[] listAuditLog(String domain
            , String name
            , String ip
            , String mac
            , Long startTime
            , Long endTime
            , String type
            , Integer status
            , String sessionId
            , int skip
            , int limit) throws Exception {
        Document q = new Document();
        if (domain != null) {
            q.append("domain", domain);
        }
        if (name != null) {
            // name goes through Util.fuzzyMatch instead of an equality test.
            q.append("name", Util.fuzzyMatch(name, false, false, true));
        }
        if (ip != null) {
            q.append("ip", ip);
        }
        if (mac != null) {
            q.append("mac", mac);
        }
        if (type != null) {
            q.append("type", type);
        }
        if (status != null) {
            q.append("status", status.intValue());
        }
        if (sessionId != null) {
            q.append("sessionId", sessionId);
        }
        // The bounds are converted by TimeUtil.getStartTime and getEndTime, with $gte and $lte
        // keeping both ends inclusive.
        Document timeFilter = new Document();
        if (startTime != null) {
            timeFilter.append("$gte", TimeUtil.getStartTime(startTime));
        }
        if (endTime != null) {
            timeFilter.append("$lte", TimeUtil.getEndTime(endTime));
        }
        // The operationTime condition is added only when at least one bound exists; an empty
        // sub-document would be an equality test against {} instead of no filter.
        if (null != startTime || null != endTime) {
            q.append("operationTime", timeFilter);
        }
        MongoCollection<DB.AuditLog> col = Service.MongoDBInst.getCollection(DB.COL_AuditLog, DB.AuditLog.class);
        // The count ignores skip and limit, so it gives the total a pager needs, not the size of
        // this page.
        return new Object[]{col.countDocuments(q), MongoUtil.query(col, q, new Document("_id", -1), skip, limit, (Bson) null)};
    }
}
