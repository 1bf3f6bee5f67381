// Stand-in for the host platform's FormConfig: a form's configuration, here the class names of its plug-ins.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormConfig {

    private final List<String> plugins = new ArrayList<>();

    public List<String> getPlugins() {
        return plugins;
    }
}
