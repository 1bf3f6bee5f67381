// Stand-in for the host platform's WebOfficeListener: hears the answers of a document editor control.
package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;

public interface WebOfficeListener {

    void onGetAllBookmarks(WebOfficeBookmarkEvent e);
}
