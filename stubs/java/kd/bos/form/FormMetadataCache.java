/*
 * Stand-in for the platform's kd.bos.form.FormMetadataCache: the forms of /forms.json (the project's view
 * metadata), read once with fastjson.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class FormMetadataCache {
    private static Map<String, FormConfig> forms;

    public static FormConfig getListFormConfig(String formId) {
        FormConfig config = getFormConfig(formId);
        return config == null ? new FormConfig(formId) : config;
    }

    /** The form of forms.json with this id, or null. */
    public static FormConfig getFormConfig(String formId) {
        return getForms().get(formId);
    }

    private static synchronized Map<String, FormConfig> getForms() {
        if (forms == null) {
            forms = load();
        }
        return forms;
    }

    private static Map<String, FormConfig> load() {
        Map<String, FormConfig> map = new LinkedHashMap<>();
        try (InputStream in = FormMetadataCache.class.getResourceAsStream("/forms.json")) {
            if (in == null) {
                throw new IllegalStateException("forms.json is not on the classpath");
            }
            JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String formId : root.keySet()) {
                map.put(formId, toConfig(formId, root.getJSONObject(formId)));
            }
        } catch (IOException e) {
            throw new IllegalStateException("forms.json can't be read", e);
        }
        return map;
    }

    private static FormConfig toConfig(String formId, JSONObject json) {
        FormConfig config = new FormConfig(formId);
        config.setCaption(json.getString("caption"));
        if (json.getJSONArray("plugins") != null) {
            config.getPlugins().addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        putStrings(json.getJSONObject("controls"), config.getControls());
        putStrings(json.getJSONObject("fields"), config.getFields());
        JSONObject items = json.getJSONObject("items");
        if (items != null) {
            for (String key : items.keySet()) {
                Map<String, String> map = new LinkedHashMap<>();
                putStrings(items.getJSONObject(key), map);
                config.getItems().put(key, map);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                Map<String, String> map = new LinkedHashMap<>();
                putStrings(entries.getJSONObject(key), map);
                config.getEntries().put(key, map);
            }
        }
        JSONObject list = json.getJSONObject("list");
        if (list != null) {
            config.setListControl(list.getString("control"));
            config.setListTable(list.getString("table"));
            config.setListPk(list.getString("pk"));
            putStrings(list.getJSONObject("fields"), config.getListFields());
        }
        return config;
    }

    private static void putStrings(JSONObject json, Map<String, String> map) {
        if (json != null) {
            for (String key : json.keySet()) {
                map.put(key, json.getString(key));
            }
        }
    }
}
