package com.mivorio.dev546104.app985278;

public interface FileDeleteCallback {
    /**
     * Called on the main thread; deleted is false when a file could not be deleted.
     */
    void onDeleted(boolean deleted);
}
