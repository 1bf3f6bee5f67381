// Stand-in for the host platform's StringMetadataBuilder: asks a reader for members as their number texts.
package kd.bos.olap.metadata;

public class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
