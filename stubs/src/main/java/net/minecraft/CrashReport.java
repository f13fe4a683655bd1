// Stand-in for the host class net.minecraft.CrashReport: holds only what this mod calls.
package net.minecraft;

public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public String m_127511_() {
        return title;
    }

    public Throwable m_127524_() {
        return exception;
    }
}
