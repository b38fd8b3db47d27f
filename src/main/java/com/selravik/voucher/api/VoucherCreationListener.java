/*
 * Callbacks told when a voucher is created or deleted, and by whom.
 */
package com.selravik.voucher.api;

import com.selravik.voucher.models.Voucher;

public interface VoucherCreationListener {

    void onVoucherCreated(Voucher voucher, String creator);

    void onVoucherDeleted(String voucherId, String deleter);
}
