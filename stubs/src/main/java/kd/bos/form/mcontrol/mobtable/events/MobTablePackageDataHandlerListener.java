// Stand-in for the host platform's listener that supplies a mobile table's data handler.
package kd.bos.form.mcontrol.mobtable.events;

public interface MobTablePackageDataHandlerListener {

    void setMobTablePackageDataHandler(MobTablePackageDataHandlerEvent args);
}
