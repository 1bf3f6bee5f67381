// Stand-in for the host platform's Tab: a tab control; the page a plug-in activates is recorded on the view, the user
// selects a page.
package kd.bos.form.container;

public class Tab extends Container {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabPageKey) {
        currentTab = tabPageKey;
        record("current", tabPageKey);
    }
}
