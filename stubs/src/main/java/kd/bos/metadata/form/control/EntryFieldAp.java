// Stand-in for the host platform's EntryFieldAp: the metadata of an entry grid column built at run time.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
