package com.selravik.voucher.libs.sqlite;

/**
 * The driver class DatabaseManager loads by name. Loading it loads the served org.sqlite.JDBC,
 * whose static block registers the real driver; the driver package itself is not relocated, since
 * its native library looks its classes up under org/sqlite.
 */
public class JDBC extends org.sqlite.JDBC {
}
