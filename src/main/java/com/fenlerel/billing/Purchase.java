package com.fenlerel.billing;

/** An offer being bought: the product and the price the store asks for it. */
public class Purchase {
    private final String productId;
    /**
     * For example, 4990000 micros is 4.99 in the currency.
     */
    private final long priceMicros;
    private final String currency;

    /**
     * Package-private: only BillingFacade builds it, from a store listing.
     */
    Purchase(String productId, long priceMicros, String currency) {
        this.productId = productId;
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    /** The price in millionths of the currency unit. */
    public long getPriceMicros() {
        return priceMicros;
    }

    /** The ISO 4217 code of the price's currency. */
    public String getCurrency() {
        return currency;
    }
}
