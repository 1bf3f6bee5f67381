// Stand-in for the host platform's IDataModel: the data of an open form (head fields and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int row);

    int getEntryRowCount(String entryName);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    /** Inserts a new row at the index; the rows from there move down. */
    int insertEntryRow(String entryName, int row);

    /** Inserts new rows right after the row (in a tree grid: under it); their indexes. */
    int[] batchInsertEntryRow(String entryName, int row, int count);

    /** Brings the rows' positions ("seq") up to date. */
    void updateCache();

    void deleteEntryRow(String entryName, int row);

    /** Swaps the entry row with the one above it. */
    void moveEntryRowUp(String entryName, int row);

    /** Swaps the entry row with the one below it. */
    void moveEntryRowDown(String entryName, int row);

    void deleteEntryData(String entryName);

    void beginInit();

    void endInit();
}
