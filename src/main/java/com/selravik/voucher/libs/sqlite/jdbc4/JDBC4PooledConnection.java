/*
 * Abstract PooledConnection base whose statement-event listener methods do nothing, so adding or
 * removing a listener has no effect here.
 */
package com.selravik.voucher.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

@SuppressWarnings("javadoc")
public abstract class JDBC4PooledConnection implements PooledConnection {
	@Override
	public void addStatementEventListener(StatementEventListener listener) { }

	@Override
	public void removeStatementEventListener(StatementEventListener listener) { }
}
