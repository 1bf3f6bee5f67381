// Stand-in for the host platform's EntityMetadataCache: builds an entity's type from the classpath
// resource metadata/<name>.json ("fields", "text:<n>" a text of at most n characters, and "entries"; a form's
// file names its stored entity in "entity"); without one the type is schema-less and learns its properties from
// the values set on it. Every type has the Long primary key "id".
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        String key = entityName.toLowerCase(Locale.ROOT);
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            JSONObject meta = loadMeta(entityName);
            // a form's metadata names the entity its rows are stored as
            type = new MainEntityType(meta != null && meta.getString("entity") != null ? meta.getString("entity") : entityName);
            fill(type, meta);
            TYPES.put(key, type);
        }
        return type;
    }

    /** The parsed metadata/<id>.json resource, or null when there is none. */
    public static JSONObject loadMeta(String id) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + id, e);
        }
    }

    private static void fill(EntityType type, JSONObject meta) {
        type.setAlias("t_" + type.getName());
        type.addProperty(new DynamicSimpleProperty("id", Long.class));
        if (meta == null) {
            return;
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                type.addProperty(field(name, fields.getString(name)));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                EntryType entryType = new EntryType(name);
                JSONObject entry = new JSONObject();
                entry.put("fields", entries.getJSONObject(name));
                fill(entryType, entry);
                EntryProp prop = new EntryProp(name, entryType);
                prop.setAlias("");
                type.addProperty(prop);
            }
        }
    }

    private static DynamicProperty field(String name, String kind) {
        DynamicProperty prop;
        switch (kind) {
            case "text":
                prop = new TextProp(name, 0);
                break;
            case "integer":
                prop = new FieldProp(name, Integer.class);
                break;
            case "long":
                prop = new FieldProp(name, Long.class);
                break;
            case "decimal":
                prop = new FieldProp(name, BigDecimal.class);
                break;
            case "boolean":
                prop = new FieldProp(name, Boolean.class);
                break;
            case "date":
                prop = new FieldProp(name, Date.class);
                break;
            case "combo":
                prop = new ComboProp();
                break;
            case "mulcombo":
                prop = new MulComboProp();
                break;
            default:
                if (kind.startsWith("text:")) {
                    prop = new TextProp(name, Integer.parseInt(kind.substring("text:".length())));
                } else if (kind.startsWith("multi:")) {
                    DynamicObjectType itemType = new DynamicObjectType(name);
                    itemType.addProperty(new DynamicSimpleProperty("id", Long.class));
                    itemType.addProperty(reference("fbasedataid", kind.substring("multi:".length())));
                    prop = new MulBasedataProp(name, itemType);
                } else {
                    prop = reference(name, kind);
                }
        }
        prop.setName(name);
        prop.setAlias("f" + name);
        return prop;
    }

    private static BasedataProp reference(String name, String entity) {
        BasedataProp prop = new BasedataProp();
        prop.setName(name);
        prop.setBaseEntityId(entity);
        return prop;
    }
}
