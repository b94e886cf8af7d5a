package pridalia.service.common.auditlog;

import java.util.List;

import pridalia.ubsi.common.MongoUtil;

/**
 * The service's config as getConfig reports it and setConfig takes it. The _restart fields hold
 * the settings on disk, which take effect at the next init.
 */
public class Config {

    public List<String> mongo_servers;          // MongoDB服务器 host:port
    public List<MongoUtil.Auth> mongo_auth;     // MongoDB认证
    public MongoUtil.Option mongo_option;       // MongoDB选项

    public List<String> mongo_servers_restart;
    public List<MongoUtil.Auth> mongo_auth_restart;
    public MongoUtil.Option mongo_option_restart;

    /**
     * The service's own data file, named after the service: pridalia.common.auditlog.json
     */
    public static class CfgFile {
    }
}
