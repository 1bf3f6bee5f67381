// Stand-in for the host platform's ModifierField: the metadata of a "modified by" user field built at run time.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends BasedataField {
}
