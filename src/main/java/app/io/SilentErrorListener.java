/*
 * Error listener with no behaviour; the constructor argument is not used.
 */
package app.io;

public class SilentErrorListener implements AssetFileHelper.ErrorListener {
    public SilentErrorListener(ProjectDirectories projectDirectories) {}
}
