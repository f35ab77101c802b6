// Stand-in for the update-dialog library (not the real library): told of a failed check.
package com.vector.update_app.listener;

public interface ExceptionHandler {
    void onException(Exception e);
}
