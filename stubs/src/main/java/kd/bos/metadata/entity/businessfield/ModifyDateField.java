// Stand-in for the host platform's ModifyDateField: the metadata of a "modified at" date field built at run time.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class ModifyDateField extends Field {
}
