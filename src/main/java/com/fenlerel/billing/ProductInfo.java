package com.fenlerel.billing;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/** One product of the store's catalogue: id, title and price. */
public class ProductInfo {
    private final String productId;
    private final String title;
    private final long priceMicros;
    private final String currencyCode;

    public ProductInfo(String productId, String title, long priceMicros, String currencyCode) {
        this.productId = productId;
        this.title = title;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    /** The price in millionths of the currency unit. */
    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /** The price written for the locale, e.g. "$9.99". */
    public String getFormattedPrice(Locale locale) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        try {
            format.setCurrency(Currency.getInstance(currencyCode));
        } catch (IllegalArgumentException e) {
            return (priceMicros / 1000000.0) + " " + currencyCode;
        }
        // Micros are divided by a million: 9990000 becomes 9.99, written with the locale's
        // separators and the product's currency.
        return format.format(priceMicros / 1000000.0);
    }
}
