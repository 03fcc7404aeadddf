/*
 * Callbacks that report a saved image path or a failure for an identifier.
 */
package com.talnotro.kulhydrat.transport;

public interface OnImageDownloaded {

    void onImageDownLoadSuccess(String identifier, String imagePath);
    void onImageDownLoadFailed(Throwable t, String identifier);

}
