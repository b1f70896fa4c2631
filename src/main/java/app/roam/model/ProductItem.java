package app.roam.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.math.BigDecimal;

    /**
     * A product which has been sold by or added to a Transaction to be sold as part of it
     */
    public class ProductItem implements Serializable {

        /**
         * Stock-Keeping Unit (SKU) - Unique case-sensitive code part or product
         * Corresponds to 'DF67'
         */

        public String sku;

        /**
         * TransactionBasket.setProducts does not copy this field into the product map, and it
         * skips hasDiscount and image as well.
         */
        public String name;
        /**
         * Holds the category of the product
         */
        public String category;
        /**
         * Holds the brand of the product
         */
        public String brand;
        /**
         * Color of the product or variation corresponding to the given SKU
         * Corresponds to 'DF7F'
         */
        public String color;
        /**
         * Holds the quantity of the product ordered
         * Corresponds to 'DF89'
         */
        public String quantity;
        /**
         * Unit of Measure (unit of the quantity, such as 'gal', 'lbs', 'oz')
         * Corresponds to 'DF7D'
         */
        public String unitOfMeasure;
        /**
         * A flag to indicate that this product has one or more Discount(s) added to it.
         */
        public boolean hasDiscount;
        /**
         * Gets or sets the total amount discounted against this product.
         * Corresponds to 'ProductDiscountAmount'
         */
        public String discountAmount;
        /**
         * Gets or sets the total amount of tax included in the total price of the product.
         * Corresponds to 'ProductTaxAmount'
         */
        public String taxAmount;
        /**
         * Gets or sets the tax rate (as percentage) to apply to this product for the purpose of determining the sale tax amount
         * Corresponds to 'ProductTaxRate'
         */
        public BigDecimal taxRate;
        /**
         * Indicates whether this product is eligible for tax
         * Corresponds to 'ProductIsTaxable'
         */
        public boolean taxable;

        /**
         * The image that should be used as part of a receipt or otherwise to represent this product.
         */
        public Bitmap image;

        /**
         * Sent as ProductImageFormat by setProducts. Like the other string fields there, it is
         * sent only when non-empty, while taxable is always sent as 1 or 0.
         */
        public String imageFormat;
    }
