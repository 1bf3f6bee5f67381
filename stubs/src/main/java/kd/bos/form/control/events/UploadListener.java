// Stand-in for the host platform's UploadListener: told when files are uploaded to, or removed from, an attachment
// panel.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
