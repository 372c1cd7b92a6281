// Stand-in for the platform's close callback; the host (the start) calls closedCallBack itself.
package kd.bos.form;

public class CloseCallBack {
    public CloseCallBack(String className, String actionId) {
    }
}
