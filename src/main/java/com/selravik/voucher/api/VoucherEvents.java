/*
 * Keeps two static listener lists, one for redemption and one for creation, and dispatches events
 * to them in registration order. Registration skips a listener already in the list, as judged by
 * equals. Each dispatch calls listeners one by one, prints any exception a listener throws and
 * moves on to the next. callRedeemEvent is the only dispatch that returns a result, and it can
 * stop early.
 */
package com.selravik.voucher.api;

import com.selravik.voucher.models.Voucher;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class VoucherEvents {

    /**
     * Held in static fields, so they are shared process-wide and kept until unregistered. List
     * order is dispatch order.
     */
    private static final List<VoucherRedemptionListener> redemptionListeners = new ArrayList<>();
    private static final List<VoucherCreationListener> creationListeners = new ArrayList<>();

    /**
     * contains compares with equals, so a listener equal to one already registered is not added a
     * second time.
     */
    public static void registerListener(VoucherRedemptionListener listener) {
        if (!redemptionListeners.contains(listener)) {
            redemptionListeners.add(listener);
        }
    }

    public static void unregisterListener(VoucherRedemptionListener listener) {
        redemptionListeners.remove(listener);
    }

    public static void registerListener(VoucherCreationListener listener) {
        if (!creationListeners.contains(listener)) {
            creationListeners.add(listener);
        }
    }

    public static void unregisterListener(VoucherCreationListener listener) {
        creationListeners.remove(listener);
    }

    /**
     * Listeners are asked in order and the first false ends the loop. For example, with A, B and C
     * registered, if B returns false the call returns false and C is never asked. A listener that
     * throws counts as no objection. With no listeners the result is true.
     */
    public static boolean callRedeemEvent(Player player, Voucher voucher) {
        for (VoucherRedemptionListener listener : redemptionListeners) {
            try {
                if (!listener.onVoucherRedeem(player, voucher)) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Every listener is called even if an earlier one throws.
     */
    public static void callRedeemedEvent(Player player, Voucher voucher) {
        for (VoucherRedemptionListener listener : redemptionListeners) {
            try {
                listener.onVoucherRedeemed(player, voucher);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void callRedemptionFailedEvent(Player player, Voucher voucher, String reason) {
        for (VoucherRedemptionListener listener : redemptionListeners) {
            try {
                listener.onVoucherRedemptionFailed(player, voucher, reason);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void callCreatedEvent(Voucher voucher, String creator) {
        for (VoucherCreationListener listener : creationListeners) {
            try {
                listener.onVoucherCreated(voucher, creator);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void callDeletedEvent(String voucherId, String deleter) {
        for (VoucherCreationListener listener : creationListeners) {
            try {
                listener.onVoucherDeleted(voucherId, deleter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
