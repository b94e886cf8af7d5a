// Stand-in for the service framework, which cannot be had here: only what the service uses.
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoUtil {

    public static final String CONFIG_FILE = "mongodb.json";

    public static class Config {
        public List<String> servers;    // "host:port"
        public List<Auth> auth;
        public Option option;
    }

    public static class Auth {
        public String username;
        public String password;
        public String db;               // the database the user is defined in, else the service's
    }

    public static class Option {
        public Integer connectTimeout;  // ms
        public Integer socketTimeout;   // ms
    }

    public static MongoClient getMongoClient(Config config, String dbName) throws Exception {
        checkConfig(config);
        List<ServerAddress> servers = new ArrayList<>();
        for (String server : config.servers) {
            int colon = server.lastIndexOf(':');
            servers.add(new ServerAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
        }
        List<MongoCredential> credentials = new ArrayList<>();
        if (null != config.auth) {
            for (Auth auth : config.auth) {
                credentials.add(MongoCredential.createCredential(auth.username, null != auth.db ? auth.db : dbName, auth.password.toCharArray()));
            }
        }
        MongoClientOptions.Builder options = MongoClientOptions.builder().codecRegistry(CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())));
        if (null != config.option && null != config.option.connectTimeout) {
            options.connectTimeout(config.option.connectTimeout);
        }
        if (null != config.option && null != config.option.socketTimeout) {
            options.socketTimeout(config.option.socketTimeout);
        }
        // A single server is addressed directly; a list is taken as a replica set.
        if (servers.size() == 1) {
            return new MongoClient(servers.get(0), credentials, options.build());
        }
        return new MongoClient(servers, credentials, options.build());
    }

    public static void checkConfig(Config config) throws Exception {
        if (null == config) {
            throw new Exception("no MongoDB config");
        }
        if (null == config.servers || config.servers.isEmpty()) {
            throw new Exception("no MongoDB servers");
        }
        for (String server : config.servers) {
            if (null == server || !server.matches("[^:]+:\\d+")) {
                throw new Exception("MongoDB server is not host:port: " + server);
            }
        }
        if (null != config.auth) {
            for (Auth auth : config.auth) {
                if (null == auth || null == auth.username || null == auth.password) {
                    throw new Exception("MongoDB auth needs username and password");
                }
            }
        }
    }

    // pairs: collection name, list of index key documents, ...
    public static void createCollectionAndIndex(MongoDatabase db, Object[] pairs) {
        List<String> names = db.listCollectionNames().into(new ArrayList<>());
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String name = (String) pairs[i];
            if (!names.contains(name)) {
                db.createCollection(name);
            }
            MongoCollection<Document> col = db.getCollection(name);
            for (Object keys : (List) pairs[i + 1]) {
                col.createIndex((Bson) keys);
            }
        }
    }

    // limit 0 means all
    public static <T> List<T> query(MongoCollection<T> col, Bson filter, Bson sort, int skip, int limit, Bson projection) {
        FindIterable<T> it = col.find(filter).skip(skip).limit(limit);
        if (null != sort) {
            it.sort(sort);
        }
        if (null != projection) {
            it.projection(projection);
        }
        return it.into(new ArrayList<>());
    }
}
