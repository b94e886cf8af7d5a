// Stand-in for the service framework, which cannot be had here: only what the service uses.
package pridalia.ubsi.container;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Made by the container for one service: its name and the folder that holds its JSON data files.
 */
public class ServiceContext {

    private final String serviceName;
    private final Path dataPath;

    public ServiceContext(String serviceName, String dataPath) {
        this.serviceName = serviceName;
        this.dataPath = Paths.get(dataPath);
    }

    public String getServiceName() {
        return serviceName;
    }

    // Reads a JSON data file into the class; null when there is no such file.
    public Object readDataFile(String name, Class type) throws Exception {
        Path file = dataPath.resolve(name);
        if (!Files.exists(file)) {
            return null;
        }
        return new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
    }

    public void saveDataFile(String name, Object data) throws Exception {
        Files.createDirectories(dataPath);
        Files.writeString(dataPath.resolve(name), new GsonBuilder().setPrettyPrinting().create().toJson(data), StandardCharsets.UTF_8);
    }
}
