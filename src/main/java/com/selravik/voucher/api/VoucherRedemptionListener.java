/*
 * Redemption callbacks. A false from onVoucherRedeem makes VoucherEvents.callRedeemEvent return
 * false. The other two report success or a failure reason.
 */
package com.selravik.voucher.api;

import com.selravik.voucher.models.Voucher;

import org.bukkit.entity.Player;

public interface VoucherRedemptionListener {

    boolean onVoucherRedeem(Player player, Voucher voucher);

    void onVoucherRedeemed(Player player, Voucher voucher);

    void onVoucherRedemptionFailed(Player player, Voucher voucher, String reason);
}
