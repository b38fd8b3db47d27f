/*
 * Lists the three voucher kinds, each with a display name and a colour-coded symbol.
 */
package com.selravik.voucher.models;

public enum VoucherType {
    MONEY("Money", "§6$"),
    EXP("Experience", "§a✦"),
    COMMANDS("Commands", "§d⚡");
    
    private final String displayName;
    private final String symbol;
    
    VoucherType(String displayName, String symbol) {
        this.displayName = displayName;
        this.symbol = symbol;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public String getSymbol() {
        return symbol;
    }
     
    /**
     * Matching ignores case; an unknown name gives MONEY instead of an error.
     */
    public static VoucherType fromString(String type) {
        try {
            return valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return MONEY; // Default fallback
        }
    }
}
