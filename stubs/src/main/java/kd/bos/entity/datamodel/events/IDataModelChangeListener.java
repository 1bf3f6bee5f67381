// Stand-in for the host platform's IDataModelChangeListener: told when a field of the form's model changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
