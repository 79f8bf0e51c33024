/*
 * Abstract ContentProvider base that keeps its own Boolean flag for each thread.
 */
package com.zentetix.alge017;

import android.content.ContentProvider;

abstract public
class SQLiteContentProvider extends ContentProvider
{

 private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();


}
