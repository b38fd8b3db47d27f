/*
 * Callback receiving the kind of row change, its database, table and row id.
 */
package com.selravik.voucher.libs.sqlite;

public interface SQLiteUpdateListener {
	public enum Type {INSERT, DELETE, UPDATE}
	public void onUpdate(Type type, String database, String table, long rowId);
}
