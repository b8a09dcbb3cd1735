package com.galnovel.library;

/**
 * Replies of the server calls and downloads; the source tells which request answered.
 */
public interface CallBackAPI {
    void onStart(String msg, CallBackSource callBackSource);

    void onSuccess(String msg, CallBackSource callBackSource);

    void onFailure(String msg, CallBackSource callBackSource);

    void onProgress(long pos, long total, String msg, CallBackSource callBackSource);

    void onScroll(CallBackSource callBackSource);

    void onScrollTop(CallBackSource callBackSource);

    void onScrollBottom(CallBackSource callBackSource);
}
