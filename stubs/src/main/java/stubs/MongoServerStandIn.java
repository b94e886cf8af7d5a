// Stand-in for a MongoDB server: mongo-java-server with its in-memory backend, which speaks the
// real wire protocol. Arguments: [host] [port], localhost 27017 by default. Runs until stopped.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStandIn {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        System.out.println("MongoDB stand-in on " + host + ":" + port);
        Thread.currentThread().join();
    }
}
