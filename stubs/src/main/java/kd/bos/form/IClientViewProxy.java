// Stand-in for the host platform's IClientViewProxy: actions sent to the user's browser (the view records them; a
// "download" saves the file under target/download/).
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
