// Stand-in for the host platform's MetadataCommandInfo: creates, alters, repairs or drops a cube, measure,
// partition, dimension or members.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;

public class MetadataCommandInfo extends CommandInfo {

    MetadataTypes metadataType;
    CommandTypes action;
    String name;
    String ownerUniqueName;
    String defaultMemberName;
    final List<String> partitions = new ArrayList<>();
    private final List<MetadataItem> items = new ArrayList<>();

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The owning cube, or "cube.dimension" for members. */
    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    /**
     * This stub ignores the data type, so measures created here accept any saved value; the
     * platform's command keeps it as the measure's type.
     */
    public void setDataType(OlapDataTypes dataType) {
    }

    public void setDefaultMemberName(String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public void addPartitions(String... dimensions) {
        partitions.addAll(Arrays.asList(dimensions));
    }

    public List<MetadataItem> getItems() {
        return items;
    }
}
