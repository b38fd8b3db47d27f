/*
 * Callback contract notified when a transaction commits or rolls back.
 */
package com.selravik.voucher.libs.sqlite;

public interface SQLiteCommitListener {
	public void onCommit();
	public void onRollback();
}
