// Stand-in for the service container, which cannot be had here: it loads one service, calls its
// init, then calls its methods by name, one line of standard input each, and calls its close.
package pridalia.ubsi.container;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;

/**
 * Usage: Main &lt;service class&gt; &lt;data folder&gt;, then lines of
 * "&lt;method name&gt; &lt;JSON array of the arguments after ctx&gt;" on standard input.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Class<?> cls = Class.forName(args[0]);
        ServiceContext ctx = new ServiceContext(cls.getAnnotation(UService.class).name(), args[1]);
        Gson gson = new Gson();
        annotated(cls, USInit.class).invoke(null, ctx);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; null != (line = in.readLine()); ) {
            if (line.isBlank()) {
                continue;
            }
            String[] call = line.trim().split("\\s+", 2);
            try {
                Method method = entry(cls, call[0]);
                JsonArray json = JsonParser.parseString(call.length > 1 ? call[1] : "[]").getAsJsonArray();
                Class<?>[] types = method.getParameterTypes();
                Object[] params = new Object[types.length];
                params[0] = ctx;
                for (int i = 1; i < types.length; i++) {
                    params[i] = i <= json.size() ? gson.fromJson(json.get(i - 1), types[i]) : null;
                }
                Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
                System.out.println(gson.toJson(method.invoke(target, params)));
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause().getMessage());
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        annotated(cls, USClose.class).invoke(null, ctx);
    }

    static Method annotated(Class<?> cls, Class annotation) throws Exception {
        for (Method method : cls.getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                return method;
            }
        }
        throw new Exception("no @" + annotation.getSimpleName() + " method");
    }

    // A method of that name that the container may call
    static Method entry(Class<?> cls, String name) throws Exception {
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && (method.isAnnotationPresent(USEntry.class) || method.isAnnotationPresent(USInfo.class)
                    || method.isAnnotationPresent(USConfigGet.class) || method.isAnnotationPresent(USConfigSet.class))) {
                return method;
            }
        }
        throw new Exception("no such method: " + name);
    }
}
