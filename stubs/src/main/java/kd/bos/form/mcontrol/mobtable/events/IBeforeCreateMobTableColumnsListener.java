// Stand-in for the host platform's IBeforeCreateMobTableColumnsListener: hears a mobile table's columns before they
// are drawn.
package kd.bos.form.mcontrol.mobtable.events;

public interface IBeforeCreateMobTableColumnsListener {

    void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event);
}
