package com.talnotro.kulhydrat.database;

/**
 * This interface should be implmented in case one wishes to set listeners in the SynchronizeHandler, after operations has been handled on the databse
 */
public interface OnDatabaseHandled {

    void onDatabaseHandledSuccess();

    void onDatabaseHandledFailed(Throwable error);
}
