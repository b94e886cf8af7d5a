// Stand-in for the service framework, which cannot be had here: only what the service uses.
package pridalia.ubsi.common;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;

import pridalia.ubsi.annotation.USNote;

public class Util {

    public static List toList(Object... items) {
        return Arrays.asList(items);
    }

    // Keys and values in turn: toBson("name", 1, "domain", 1)
    public static Document toBson(Object... keysAndValues) {
        Document doc = new Document();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            doc.append((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return doc;
    }

    public static Object json2Type(String json, Class type) {
        return new Gson().fromJson(json, type);
    }

    // { simple class name: { field name: its USNote text, ... } }, fields in declared order
    public static Map<String, Map<String, String>> getUSNotes(Class[] classes) {
        Map<String, Map<String, String>> res = new LinkedHashMap<>();
        for (Class cls : classes) {
            Map<String, String> notes = new LinkedHashMap<>();
            for (Field field : cls.getDeclaredFields()) {
                USNote note = field.getAnnotation(USNote.class);
                if (null != note) {
                    notes.put(field.getName(), note.value());
                }
            }
            res.put(cls.getSimpleName(), notes);
        }
        return res;
    }

    // A pattern that finds the text literally, anchored at the head or the tail when asked.
    public static Pattern fuzzyMatch(String text, boolean matchHead, boolean matchTail, boolean ignoreCase) {
        String regex = (matchHead ? "^" : "") + Pattern.quote(text) + (matchTail ? "$" : "");
        return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }
}
