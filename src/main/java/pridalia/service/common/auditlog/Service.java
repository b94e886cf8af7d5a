/*
 * Drives the audit log service through the container's lifecycle hooks and keeps the MongoDB
 * connection in static fields. init must run first: it loads the Mongo settings file, opens the
 * client, selects the common_auditlog database and creates the collection with its indexes. close
 * then clears all three fields. setConfig only rewrites the data files, so new settings take
 * effect after init runs again, and getConfig reports the loaded settings beside those now on
 * disk.
 */
package pridalia.service.common.auditlog;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.Map;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.common.auditlog", tips = "审计日志微服务", version = "1.0.0", singleton = false, release = true)
public class Service extends ServiceEntry {

    /**
     * Static, so every instance (singleton = false) shares the one client that init opens; these
     * stay null until init and again after close.
     */
    static MongoUtil.Config MongoDBConfig = null;
    static MongoClient MongoDBClient = null;
    public static MongoDatabase MongoDBInst = null;

    static String ServiceName;

    /**
     * 初始化函数，由容器在服务启动时调用，可做一些准备工作
     */
    @USInit
    public static void init(ServiceContext ctx) throws Exception {
        MongoDBConfig = (MongoUtil.Config) ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, DB.DB);
        MongoDBInst = MongoDBClient.getDatabase(DB.DB);
        MongoUtil.createCollectionAndIndex(MongoDBInst, DB.Indexes);

        ServiceName = ctx.getServiceName();
        ctx.readDataFile(ServiceName + ".json", Config.CfgFile.class);
    }

    /**
     * 关闭函数，由容器在服务关闭时调用，可做一些释放资源的操作
     */
    @USClose
    public static void close(ServiceContext ctx) throws Exception {
        // The guard lets close run without a NullPointerException when init never opened the
        // client or close runs twice.
        if (null != MongoDBClient) {
            MongoDBClient.close();
            MongoDBClient = null;
        }
        MongoDBConfig = null;
        MongoDBInst = null;
    }

    /**
     * 状态函数，由容器调用，以获取服务运行中的一些状态信息
     */
    @USInfo
    public static Object info(ServiceContext ctx) throws Exception {
        return "服务的运行信息";
    }

    /**
     * 获取服务的配置信息时调用的函数
     *
     * @return 返回服务的配置信息，可直接返回配置类，但对其中的字段可加一些注释
     */
    @USConfigGet
    public static Config getConfig(ServiceContext ctx) throws Exception {
        Config res = new Config();

        // MongoDBConfig is set only by init, so these fields stay null before init or after close.
        if (null != MongoDBConfig) {
            res.mongo_servers = MongoDBConfig.servers;
            res.mongo_auth = MongoDBConfig.auth;
            if (null != res.mongo_auth) {
                for (MongoUtil.Auth auth : res.mongo_auth) {
                    if (null != auth.username) {
                        // Passwords are masked only where a username is set; entries without one
                        // pass through unchanged.
                        auth.password = "******";
                    }
                }
            }
            res.mongo_option = MongoDBConfig.option;
        }

        // The file is re-read on each call, so this second set reflects the last setConfig, while
        // the live client still uses the first set.
        MongoUtil.Config config = (MongoUtil.Config) ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        if (null != config) {
            res.mongo_servers_restart = config.servers;
            res.mongo_auth_restart = config.auth;
            if (null != res.mongo_auth_restart) {
                for (MongoUtil.Auth auth : res.mongo_auth_restart) {
                    if (null != auth.username) {
                        auth.password = "******";
                    }
                }
            }
            res.mongo_option_restart = config.option;
        }
        return res;
    }

    /**
     * 设置服务的配置信息时调用的函数
     *
     * @param json 要设置的JSON配置
     */
    @USConfigSet
    public static void setConfig(ServiceContext ctx, String json) throws Exception {
        // Only the mongo_* fields of the incoming JSON are saved, and checkConfig runs before any
        // file is written, so if it throws both files are left as they were.
        Config cfg = (Config) Util.json2Type(json, Config.class);

        MongoUtil.Config config = new MongoUtil.Config();
        config.servers = cfg.mongo_servers;
        config.auth = cfg.mongo_auth;
        config.option = cfg.mongo_option;
        MongoUtil.checkConfig(config);
        ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);

        // A fresh default CfgFile is written over the service's JSON file; nothing from the input
        // goes into it.
        Config.CfgFile cfgFile = new Config.CfgFile();
        ServiceName = ctx.getServiceName();
        ctx.saveDataFile(ServiceName + ".json", cfgFile);
    }



    @USEntry(
            tips = "获得数据模型",
            result = "数据模型定义，格式：{ \"模型1\": { \"字段1\": \"描述\", ... }, ... }"
    )
    public Map<String, Map<String, String>> getModels(ServiceContext ctx) {
        return Util.getUSNotes(DB.Models);
    }
}
