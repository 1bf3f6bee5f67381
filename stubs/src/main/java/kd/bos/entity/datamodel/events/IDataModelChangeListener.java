// Stand-in for the host platform's IDataModelChangeListener: told before and after a field of the form's model changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    /** Before the field takes the new value. */
    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
