// Stand-in for the host platform's form data model: the form's data entity, typed by metadata/<formId>.json (fields
// and entries; schema-less without a file; new data gets its "defaults"), names case-insensitive. setValue tells the
// change listeners (the plug-ins) unless the model is being initialised (between beginInit and endInit, which nest).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {

    private final String entityName;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initializing;

    public FormDataModel(String entityName) {
        this.entityName = entityName;
        createNewData();
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public void removeDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * A new data entity with the metadata's "defaults" ({"<field>": value}); entries named in its "newrows"
     * ({"<entry>": count}) get that many blank rows.
     */
    public void createNewData() {
        dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        JSONObject meta = EntityMetadataCache.loadMeta(entityName);
        if (meta != null && meta.getJSONObject("defaults") != null) {
            meta.getJSONObject("defaults").forEach(dataEntity::set);
        }
        if (meta != null && meta.getJSONObject("newrows") != null) {
            meta.getJSONObject("newrows").forEach((entry, count) -> batchCreateNewEntryRow(entry, ((Number) count).intValue()));
        }
    }

    /** Puts the type a plug-in built (getEntityType) in place of the metadata's; the data starts anew with it. */
    public void setEntityType(MainEntityType type) {
        dataEntity = new DynamicObject(type);
    }

    /** Loads the row with the given primary key from the store of the form's bound entity. */
    public void load(Object pkId, String entity) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pkId, entity);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The head field, entry or entry field of that name, or null. */
    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty prop = dataEntity.getDynamicObjectType().getProperty(name);
        String entry = prop == null ? entryOf(name) : null;
        return entry == null ? prop : getEntryEntity(entry).getDynamicObjectType().getProperty(name);
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        // For an entry field this reads row 0, while the platform's model reads the entry's
        // current (focused) row.
        return entry == null ? dataEntity.get(name) : getValue(name, 0);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryOfRow(name));
        return row < rows.size() ? rows.get(row).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        // As in getValue, an entry field given without a row is written to row 0 here, not to the
        // entry's current row as in the platform.
        String entry = entryOf(name);
        if (entry != null) {
            setValue(name, value, 0);
            return;
        }
        change(dataEntity, name, value, 0);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOfRow(name);
        if (entry == null) {
            setValue(name, value);
            return;
        }
        change(getEntryRowEntity(entry, row), name, value, row);
    }

    private void change(DynamicObject owner, String name, Object value, int row) {
        Object old = owner.get(name);
        if (initializing == 0) {
            PropertyChangedArgs before = new PropertyChangedArgs(this, getProperty(name),
                    new ChangeData[] {new ChangeData(owner, row, old, value)});
            new ArrayList<>(listeners).forEach(l -> l.beforePropertyChanged(before));
        }
        owner.set(name, value);
        Object now = owner.get(name);
        if (initializing > 0 || Objects.equals(old, now)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(this, getProperty(name),
                new ChangeData[] {new ChangeData(owner, row, old, now)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    /** For a value of a row: the entry whose rows have the field (so "id" is the entry row's), or null. */
    private String entryOfRow(String name) {
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp
                    && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** The name of the entry holding the field, or null for a head field. */
    private String entryOf(String name) {
        return dataEntity.getDynamicObjectType().getProperty(name) != null ? null : entryOfRow(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int createNewEntryRow(String entryName) {
        getEntryEntity(entryName).addNew();
        return getEntryRowCount(entryName) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObject added = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(row, added);
        updateCache();
        return row;
    }

    @Override
    public int[] batchInsertEntryRow(String entryName, int row, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entryName, row + 1 + i);
        }
        return rows;
    }

    @Override
    public void updateCache() {
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = getEntryEntity(p.getName());
                if (rows.getDynamicObjectType().getProperty("seq") != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        rows.get(i).set("seq", i + 1);
                    }
                }
            }
        }
    }

    @Override
    public void moveEntryRowUp(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(row - 1, rows.remove(row));
        updateCache();
    }

    @Override
    public void moveEntryRowDown(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(row + 1, rows.remove(row));
        updateCache();
    }

    @Override
    public void deleteEntryRow(String entryName, int row) {
        getEntryEntity(entryName).remove(row);
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    @Override
    public void beginInit() {
        initializing++;
    }

    @Override
    public void endInit() {
        initializing--;
    }
}
