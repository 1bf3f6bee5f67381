// Stand-in for the host platform's MetadataItem: a named item of a metadata command.
package kd.bos.olap.dataSources;

public class MetadataItem {

    final String name;

    public MetadataItem(String name) {
        this.name = name;
    }
}
