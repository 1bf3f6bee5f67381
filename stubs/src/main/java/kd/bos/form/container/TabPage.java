// Stand-in for the host platform's TabPage: one page of a tab control; its title a plug-in sets is recorded on the view.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    public void setText(LocaleString text) {
        record("text", text);
    }
}
