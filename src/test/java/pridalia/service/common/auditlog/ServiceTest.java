/*
 * Tests the audit-log service by calling its static lifecycle and config methods and its entry
 * methods directly, against an in-memory MongoDB server on a free local port and a temporary data
 * folder. start binds the server, writes a config naming it with setConfig and then calls init;
 * stop closes the service before shutting the server down. All tests share the static ctx, the one
 * Service instance and one collection. Each test writes under its own domain string, so counts and
 * lists in one test never see another's records. A test that changes the config puts the plain one
 * back in finally, because JUnit 4 fixes no order among tests.
 */
package pridalia.service.common.auditlog;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pridalia.service.common.auditlog.dao.AuditLog;
import pridalia.ubsi.container.ServiceContext;

import static org.junit.Assert.*;

/**
 * Each job called as the container calls it, against an in-process MongoDB stand-in. Each test
 * keeps to its own domain, so the tests share one collection.
 */
public class ServiceTest {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; being long, it keeps products such as 200 * DAY from
     * overflowing int.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    static MongoServer server;
    static Path dataDir;
    static ServiceContext ctx;
    static String servers;
    /**
     * Entry methods are instance methods, while init, close, info and the config methods are
     * static and are called on the class.
     */
    static Service service = new Service();

    @BeforeClass
    public static void start() throws Exception {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the OS choose a free port, which the next line reads back.
        server.bind("127.0.0.1", 0);
        servers = "[\"127.0.0.1:" + server.getLocalAddress().getPort() + "\"]";
        dataDir = Files.createTempDirectory("auditlog");
        ctx = new ServiceContext("pridalia.common.auditlog", dataDir.toString());
        // The config is written before init, so that init finds a server to connect to.
        Service.setConfig(ctx, "{\"mongo_servers\":" + servers + "}");
        Service.init(ctx);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing the service first lets its client disconnect while the server is still up.
        Service.close(ctx);
        server.shutdownNow();
    }

    /**
     * Fixes ip, mac, failMsg and the three trailing strings, so only the arguments a test sorts or
     * filters on vary.
     */
    static String add(String domain, String name, long time, String type, int status, String sessionId) throws Exception {
        return service.addAuditLog(ctx, domain, name, "10.0.0.1", "mac", time, type, status, "", "m", "b", "a", sessionId);
    }

    @Test
    public void initMakesIndexesAndCloseRunsTwice() throws Exception {
        // The old client is kept so that the later assertion can show close shut it: using it
        // afterwards throws IllegalStateException.
        com.mongodb.MongoClient client = Service.MongoDBClient;
        // A second close must not throw, and afterwards MongoDBInst is null.
        Service.close(ctx);
        Service.close(ctx);
        assertNull(Service.MongoDBInst);
        Service.init(ctx);
        assertThrows(IllegalStateException.class, () -> client.listDatabaseNames().first());
        assertTrue(Files.exists(dataDir.resolve("pridalia.common.auditlog.json")));
        List<Object> keys = new ArrayList<>();
        // init is expected to leave ascending indexes on name and on domain.
        for (Document index : Service.MongoDBInst.getCollection(DB.COL_AuditLog).listIndexes()) {
            keys.add(index.get("key"));
        }
        assertTrue(keys.contains(new Document("name", 1)));
        assertTrue(keys.contains(new Document("domain", 1)));
    }

    @Test
    public void info() throws Exception {
        assertEquals("服务的运行信息", Service.info(ctx));
    }

    @Test
    public void getConfigShowsRunningAndMaskedRestart() throws Exception {
        Service.setConfig(ctx, "{\"mongo_servers\":" + servers + ",\"mongo_auth\":[{\"username\":\"u\",\"password\":\"secret\"}]}");
        try {
            Config cfg = Service.getConfig(ctx);
            assertEquals(Arrays.asList(servers.replaceAll("[\\[\\]\"]", "")), cfg.mongo_servers);
            // The running client was started without auth, so only the _restart fields, read from
            // disk, carry the new credentials, with the password masked.
            assertNull(cfg.mongo_auth);
            assertEquals(cfg.mongo_servers, cfg.mongo_servers_restart);
            assertEquals("u", cfg.mongo_auth_restart.get(0).username);
            assertEquals("******", cfg.mongo_auth_restart.get(0).password);
        } finally {
            Service.setConfig(ctx, "{\"mongo_servers\":" + servers + "}");
        }
    }

    @Test
    public void setConfigRefusesBadConfigAndWritesNothing() throws Exception {
        // setConfig stores the config in this file, and a rejected config must leave it byte for
        // byte as it was.
        Path file = dataDir.resolve("mongodb.json");
        String before = Files.readString(file);
        // These three are rejected for having no servers, a server without a port, and auth
        // without a password.
        for (String bad : new String[]{"{}", "{\"mongo_servers\":[\"localhost\"]}",
                "{\"mongo_servers\":" + servers + ",\"mongo_auth\":[{\"username\":\"u\"}]}"}) {
            try {
                Service.setConfig(ctx, bad);
                // fail throws AssertionError, which is not an Exception, so the catch below cannot
                // swallow it.
                fail("accepted " + bad);
            } catch (Exception e) {
                assertEquals(before, Files.readString(file));
            }
        }
    }

    @Test
    public void getModels() {
        // Models are keyed by simple class name, and each maps its annotated fields to their note
        // text; 15 fields are expected.
        java.util.Map<String, String> model = service.getModels(ctx).get("AuditLog");
        assertEquals(15, model.size());
        assertEquals("用户名", model.get("name"));
        assertEquals("创建时间戳", model.get("createTime"));
    }

    @Test
    public void addThenGet() throws Exception {
        // The ip given as the text "null", the null mac and the null before argument are all
        // expected to be stored as "".
        String id = service.addAuditLog(ctx, "add", "alice", "null", null, 1000L, "login", -1, "bad password", "auth", null, "x", "s1");
        String other = add("add", "bob", 2000L, "logout", 0, "s2");
        DB.AuditLog log = service.getAuditLog(ctx, id);
        assertEquals(id, log._id);
        assertEquals("alice", log.name);
        assertEquals("", log.ip);
        assertEquals("", log.mac);
        assertEquals("", log.before);
        assertEquals(1000L, log.operationTime);
        assertEquals(-1, log.status);
        assertEquals("bad password", log.failMsg);
        // The digest runs over domain, name, time, type, status, failMsg, the next three strings
        // and sessionId, with the null before read as empty; ip and mac are left out.
        assertEquals(AuditLog.md5("addalice1000login-1bad passwordauthxs1"), log.hash);
        assertTrue(log.createTime > 0);
        assertEquals("bob", service.getAuditLog(ctx, other).name);

        // absent time and status: now and 0
        DB.AuditLog defaults = service.getAuditLog(ctx, service.addAuditLog(ctx, "add", null, null, null, null, null, null, null, null, null, null, null));
        assertEquals(0, defaults.status);
        assertTrue(System.currentTimeMillis() - defaults.operationTime < 60000);
    }

    @Test
    public void checkHash() throws Exception {
        String id = service.addAuditLog(ctx, "hash", "alice", "ip", "mac", 1000L, "login", 0, null, "auth", "", "", "s1");
        // This record matches the first in all but name, so the check must compare against the
        // record with the given id.
        add("hash", "bob", 1000L, "login", 0, "s1");
        // Stored null and "" match "null" and null here, so the check treats these null forms as
        // one.
        assertTrue(service.checkAuditLogHash(ctx, id, "hash", "alice", "ip", "mac", 1000L, "login", 0, "null", "auth", null, null, "s1"));
        assertFalse(service.checkAuditLogHash(ctx, id, "hash", "alice", "ip", "mac", 1001L, "login", 0, null, "auth", "", "", "s1"));
        // An unknown id gives false rather than an error.
        assertFalse(service.checkAuditLogHash(ctx, "no such id", "hash", "alice", "ip", "mac", 1000L, "login", 0, null, "auth", "", "", "s1"));
        assertEquals("00ef4269269c74622ff701de0f178258", AuditLog.md5("log56"));
    }

    @Test
    public void delete() throws Exception {
        String id = add("del", "alice", 1000L, "login", 0, "s1");
        String kept = add("del", "bob", 1000L, "login", 0, "s1");
        service.delAuditLog(ctx, id);
        assertNull(service.getAuditLog(ctx, id));
        assertNotNull(service.getAuditLog(ctx, kept));
    }

    @Test
    public void list() throws Exception {
        // Placed at 20:00 local time, so that each record falls on its own local day.
        long day = LocalDateTime.of(2026, 3, 10, 20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        String first = add("list", "Alice Smith", day, "login", 0, "s1");
        String second = add("list", "bob", day + DAY, "login", -1, "s1");
        String third = add("list", "carol", day + 2 * DAY, "logout", 0, "s2");

        // Skip 0 and limit 0 return everything, newest operationTime first.
        Object[] all = service.listAuditLog(ctx, "list", null, null, null, null, null, null, null, null, 0, 0);
        assertEquals(3L, all[0]);
        assertEquals(Arrays.asList(third, second, first), ids(all[1]));

        // The count stays 3 under paging, because it counts all matches rather than the page.
        Object[] page = service.listAuditLog(ctx, "list", null, null, null, null, null, null, null, null, 1, 1);
        assertEquals(3L, page[0]);
        assertEquals(Arrays.asList(second), ids(page[1]));

        // "ice sm" is a case-insensitive substring of "Alice Smith".
        assertEquals(Arrays.asList(first), ids(service.listAuditLog(ctx, "list", "ice sm", null, null, null, null, null, null, null, 0, 0)[1]));
        assertEquals(Arrays.asList(second), ids(service.listAuditLog(ctx, "list", null, null, null, null, null, null, -1, null, 0, 0)[1]));

        // from 22:00 to 08:00 of the first day: the range covers that whole day
        long hour = 60 * 60 * 1000;
        // The range starts at 22:00 and ends at 08:00 of the first day. Widened to that day's
        // first and last millisecond, it still holds the 20:00 record, though its start lies after
        // its end.
        assertEquals(Arrays.asList(first), ids(service.listAuditLog(ctx, "list", null, null, null, day + 2 * hour, day - 12 * hour, null, null, null, 0, 0)[1]));
    }

    static List<String> ids(Object logs) {
        List<String> ids = new ArrayList<>();
        for (Object log : (List) logs) {
            ids.add(((DB.AuditLog) log)._id);
        }
        return ids;
    }

    @Test
    public void aggregate() throws Exception {
        // Times are taken relative to now, because the unfiltered aggregate is expected to leave
        // out the record from 200 days ago.
        long now = System.currentTimeMillis();
        add("agg", "alice", now - 2 * DAY, "login", 0, "s1");
        add("agg", "bob", now - 2 * DAY, "login", 0, "s2");
        add("agg", "bob", now - DAY, "login", -1, "s2");
        add("agg", "old", now - 200 * DAY, "login", 0, "s1");

        // Days are grouped in UTC and printed as ISO dates, which is what LocalDate.toString
        // gives.
        String day1 = Instant.ofEpochMilli(now - 2 * DAY).atZone(ZoneOffset.UTC).toLocalDate().toString();
        String day2 = Instant.ofEpochMilli(now - DAY).atZone(ZoneOffset.UTC).toLocalDate().toString();
        assertEquals(Arrays.asList(day1 + " login 0 = 2", day2 + " login -1 = 1"),
                rows(service.aggregate(ctx, "agg", null, null, null, null, null, null, null, null)));
        // The sessionId filter s1 keeps only alice's row; old also has s1 but lies outside the
        // window.
        assertEquals(Arrays.asList(day1 + " login 0 = 1"),
                rows(service.aggregate(ctx, "agg", null, null, null, "s1", null, null, null, null)));
    }

    static List<String> rows(List res) {
        List<String> rows = new ArrayList<>();
        for (Object row : res) {
            Document id = (Document) ((Document) row).get("_id");
            // amount is read through Number because the driver may decode the count as Integer or
            // Long.
            rows.add(id.get("operationTime") + " " + id.get("type") + " " + id.get("status") + " = " + ((Number) ((Document) row).get("amount")).intValue());
        }
        return rows;
    }
}
