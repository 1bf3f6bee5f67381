// Stand-in for the host platform's AbstractMobFormPlugin: base of mobile form plug-ins, as the form plug-in base.
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
