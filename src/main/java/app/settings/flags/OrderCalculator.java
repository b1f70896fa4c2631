/*
 * Computes order totals for the products a loader returns for one ticket. When amountFlags.active
 * is set it works each line itself: price, net amount backed out of the tax rate, a ticket-level
 * amount from taggedFlags spread over the lines by price share, and per-rate summaries. Otherwise
 * it builds a chain of PriceCalculator objects in the order held in items, rounds each unit price
 * through them, configures them with the subtotal and then sums their results by type. A null
 * product list yields a zeroed Totals, and the Persistable methods carry no state.
 */
package app.settings.flags;

import android.content.ContentResolver;
import android.util.Pair;

import app.roam.model.ProductItem;
import app.roam.model.ProductListLoader;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.TaggedFlags;
import app.state.Persistable;
import e.g.a.a.pricing.DiscountCalculator;
import e.g.a.a.pricing.ExclusiveTaxCalculator;
import e.g.a.a.pricing.InclusiveTaxCalculator;
import e.g.a.a.pricing.PriceCalculator;
import e.g.a.a.pricing.PriceCalculator.CalculatorType;
import e.g.a.a.pricing.PriceCalculator.PriceResult;
import e.g.a.a.pricing.TaxCalculator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class OrderCalculator implements Persistable {

	/**
	 * Accumulator returned by calculate; the instance initializer gives discountTotal and the
	 * three maps fresh values so every Totals starts empty, while taxAmount stays null until a
	 * branch assigns it.
	 */
	public static class Totals implements Serializable {

		public BigDecimal taxTotal = BigDecimal.ZERO;
		public BigDecimal subtotal = BigDecimal.ZERO;
		public BigDecimal rateValue = null;
		public BigDecimal taxAmount;
		public BigDecimal discountTotal;
		public boolean multiRate;
		public final Map<BigDecimal, RateSummary> rateSummaries;
		public final Map<String, BigDecimal> discountsByName;
		public final Map<String, BigDecimal> amountsByName;

		{
			discountTotal = BigDecimal.ZERO;
			rateSummaries = new HashMap<>();
			discountsByName = new HashMap<>();
			amountsByName = new HashMap<>();
		}
	}

	/**
	 * Per-rate running sums keyed in Totals.rateSummaries by the rate BigDecimal; because
	 * BigDecimal equality counts scale, 7 and 7.0 would be separate keys.
	 */
	public static class RateSummary implements Serializable {

		public BigDecimal netTax = BigDecimal.ZERO;
		public BigDecimal grossAmount = BigDecimal.ZERO;
	}

	/**
	 * Intermediate values for one product in the active branch, filled in across the successive
	 * blocks of calculate.
	 */
	public static class CalculatedLine {
		public BigDecimal price;
		public BigDecimal rate;
		public BigDecimal baseAmount;
		public BigDecimal taxShare;
		public BigDecimal netPrice;
		public BigDecimal grossPrice;
		public BigDecimal finalTax;
		public String code;
	}
	
	public Totals calculate(
			final ContentResolver resolver,
			final ProductListLoader loader,
			final long ticketId,
			final AmountFlags amountFlags,
			final TaggedFlags taggedFlags
	) {

		final List<ProductItem> products = loader.loadProducts(resolver, ticketId);
		final Totals totals = new Totals();

		if (products != null) {

			if (amountFlags.active) {

				final Totals calculatedTotals = new Totals();
				final ArrayList<CalculatedLine> calculated = new ArrayList<>(products.size());

				for (final ProductItem item: products) {

					final CalculatedLine calc = new CalculatedLine();
					{
						calc.code = item.unitOfMeasure;
						// Line price is item.color times item.brand, each turned into a
						// BigDecimal; for example 2.50 and 3 give 7.50.
						calc.price = new BigDecimal(item.color).multiply(new BigDecimal(item.brand));
						calculatedTotals.subtotal = calculatedTotals.subtotal.add(calc.price);
						// The item's rate applies only when amountFlags.flagged is set and the
						// item is taxable; otherwise it is zero and baseAmount is simply the price
						// at scale 2.
						calc.rate = (amountFlags.flagged && item.taxable) ? item.taxRate : BigDecimal.ZERO;
						// rateValue ends as the last product's rate whether or not it was applied.
						// The net amount is then backed out of the price: 107.00 at rate 7 gives
						// 107.00 / 1.07 = 100.00, rounded half-up to 2 places; dividing any rate
						// by 100 terminates, so that unscaled divide cannot throw.
						calculatedTotals.rateValue = item.taxRate;
						// calculate the product's net amount
						calc.baseAmount = calc.price.divide(BigDecimal.ONE.add(calc.rate.divide(BigDecimal.valueOf(100L))), 2, BigDecimal.ROUND_HALF_UP);
						calc.price.subtract(calc.baseAmount);
					}
					calculated.add(calc);
				}

				{
					// With taggedFlags.enabled4 off no ticket-level amount applies. Otherwise the
					// tag becomes a number and, unless visible is set, is read as a percent of the
					// subtotal: tag 10 on a 250.00 subtotal gives 25.00; with visible set it is a
					// fixed amount.
					if (!taggedFlags.enabled4) {
						calculatedTotals.taxAmount = BigDecimal.ZERO;
					} else {
						calculatedTotals.taxAmount = new BigDecimal(taggedFlags.getTag());
						if (!taggedFlags.visible) {
							calculatedTotals.taxAmount = calculatedTotals.subtotal.multiply(calculatedTotals.taxAmount.divide(BigDecimal.valueOf(100L))).setScale(2, BigDecimal.ROUND_HALF_UP);
						}
					}
					// The amount is capped at the subtotal, so a fixed 300.00 on a 250.00 ticket
					// becomes 250.00.
					if (calculatedTotals.taxAmount.compareTo(calculatedTotals.subtotal) > 0) {
						calculatedTotals.taxAmount = calculatedTotals.subtotal;
					}
				}

				{

					// A zero subtotal gives zero shares, and an empty ticket has no last line to
					// adjust.
					BigDecimal taxSum = BigDecimal.ZERO;
					// Each share is price / subtotal to 5 places times the amount, rounded half-up
					// to 2 places, so rounding can leave the shares a cent or so off the amount.
					for (final CalculatedLine calc: calculated) {
						calc.taxShare = calculatedTotals.subtotal.signum() == 0 ? BigDecimal.ZERO : calc.price.divide(calculatedTotals.subtotal, 5, BigDecimal.ROUND_HALF_UP).multiply(calculatedTotals.taxAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
						taxSum = taxSum.add(calc.taxShare);
					}
					// add or subtract the residual from the last item
					if (!calculated.isEmpty()) {
					// With three 1.00 lines and amount 1.00 each share is 0.33 and the sum 0.99,
					// so the last line becomes 0.34 and the shares add up to the amount exactly.
					final CalculatedLine last = calculated.get(calculated.size() - 1);
					last.taxShare = last.taxShare.add(calculatedTotals.taxAmount.subtract(taxSum));
					}
				}

				{
					for (final CalculatedLine calc: calculated) {

						// netPrice is the line price less its share of the ticket amount, and
						// taxTotal sums these.
						calc.netPrice = calc.price.subtract(calc.taxShare);
						calculatedTotals.taxTotal = calculatedTotals.taxTotal.add(calc.netPrice);

						// grossPrice takes the rate out of the share the same way baseAmount was
						// derived and subtracts that from baseAmount. Price 107.00, rate 7, share
						// 10.70: baseAmount 100.00, 10.70 / 1.07 = 10.00, grossPrice 90.00,
						// netPrice 96.30, finalTax 6.30.
						calc.grossPrice = calc.baseAmount.subtract(calc.taxShare.divide(BigDecimal.ONE.add(calc.rate.divide(BigDecimal.valueOf(100L))), 2, BigDecimal.ROUND_HALF_UP));
						calc.finalTax = calc.netPrice.subtract(calc.grossPrice);
						// Both maps are keyed by unitOfMeasure, so lines sharing a code keep only
						// the last line's values, while discountTotal still adds every line.
						calculatedTotals.amountsByName.put(calc.code, calc.taxShare);
						calculatedTotals.discountsByName.put(calc.code, calc.finalTax);
						calculatedTotals.discountTotal = calculatedTotals.discountTotal.add(calc.finalTax);

						BigDecimal rate = calc.rate;
						if (rate == null) {
							rate = BigDecimal.ZERO;
						}
						// One RateSummary per distinct rate; netTax sums grossPrice and
						// grossAmount sums netPrice for the lines at that rate.
						if (!calculatedTotals.rateSummaries.containsKey(rate)) {
							calculatedTotals.rateSummaries.put(rate, new RateSummary());
						}
						final RateSummary summary = calculatedTotals.rateSummaries.get(rate);
						summary.netTax = summary.netTax.add(calc.grossPrice);
						summary.grossAmount = summary.grossAmount.add(calc.netPrice);
					}
				}

				// True when more than one distinct rate key was recorded, with zero counting as a
				// rate.
				calculatedTotals.multiRate = 1 < calculatedTotals.rateSummaries.keySet().size();
				return calculatedTotals;
			} else {

				// Calculators follow the order of items; DISCOUNT is added only when
				// taggedFlags.enabled4 is set and TAX only when amountFlags.flagged is set, other
				// types are skipped, a repeated type adds a second calculator, and the chain may
				// be empty.
				final ArrayList<PriceCalculator> calculators = new ArrayList<>(items.size());
				for (final CalculatorType type: items) {

					switch (type) {
					case DISCOUNT:
						if(taggedFlags.enabled4) {
							calculators.add(new DiscountCalculator(taggedFlags));
						}
						break;
					case TAX:
						if(amountFlags.flagged) {
							calculators.add(amountFlags.active ?
									new InclusiveTaxCalculator():
									new ExclusiveTaxCalculator());
						}
						break;
					default:
					}
				}

				final EnumMap<CalculatorType, List<BigDecimal>> calculations = new EnumMap<CalculatorType, List<BigDecimal>>(CalculatorType.class);
				final ArrayList<Pair<BigDecimal, ProductItem>> initialized = new ArrayList<Pair<BigDecimal, ProductItem>>();

				for (final ProductItem item: products) {

					// Each unit price passes through every calculator's round in chain order
					// together with startIndex and endIndex; the subtotal then adds the rounded
					// price times item.brand.
					BigDecimal temporary = new BigDecimal(item.color);
					for (final PriceCalculator calculator: calculators) {
						temporary = calculator.round(temporary, item, startIndex, endIndex);
					}
					totals.subtotal = totals.subtotal.add(temporary.multiply(new BigDecimal(item.brand)));
					initialized.add(new Pair<>(temporary, item));
				}

				// configure receives the complete subtotal, which exists only once every item has
				// been rounded above.
				for (final PriceCalculator calculator: calculators) {
					calculator.configure(totals.subtotal);
				}

				// Every CalculatorType gets a list, so filing a result under its type below always
				// finds one.
				for (final CalculatorType type: CalculatorType.values()) {
					calculations.put(type, new ArrayList<>(initialized.size()));
				}

				for (final Pair<BigDecimal, ProductItem> initial: initialized) {

					// Each calculator receives the previous one's running total and the item's
					// rounded unit price, so the order in items changes the outcome; each result's
					// amount times item.brand is filed under the result's type.
					PriceResult calculated = new PriceResult();
					{
						calculated.amount = BigDecimal.ZERO;
						calculated.total = initial.first;
					};

					for (final PriceCalculator calculator: calculators) {

						calculated = calculator.calculate(calculated.total, initial.first, initial.second, startIndex, endIndex);
						final BigDecimal calcTotal = calculated.amount.multiply(new BigDecimal(initial.second.brand));
						calculations.get(calculated.type).add(calcTotal);

						// For tax calculators the line amount also goes into discountsByName under
						// unitOfMeasure, replacing any earlier line with the same code.
						if (calculator instanceof TaxCalculator) {
							totals.discountsByName.put(initial.second.unitOfMeasure, calcTotal);
						}
					}

					// Adds the last calculator's total times brand; with an empty chain that is
					// the rounded unit price.
					totals.taxTotal = totals.taxTotal.add(calculated.total.multiply(new BigDecimal(initial.second.brand)));
				}

				totals.discountTotal = BigDecimal.ZERO;

				// The loop stops at the first TaxCalculator, which sets multiRate and rateValue:
				// exactly one distinct rate gives that rate, none or several give null. Only
				// DiscountCalculators placed before it copy their per-product amounts.
				for (final PriceCalculator calculator: calculators) {
					if (calculator instanceof TaxCalculator) {
						final TaxCalculator taxCalculator = (TaxCalculator) calculator;
						final int numRates = taxCalculator.taxRates.size();
						{
							totals.multiRate = 1 < numRates;
							totals.rateValue = (1 < numRates || taxCalculator.taxRates.isEmpty()) ? null : taxCalculator.taxRates.iterator().next();
						}
						break;
					} else if (calculator instanceof DiscountCalculator) {
						totals.amountsByName.putAll(((DiscountCalculator) calculator).discountByProduct);
					}
				}

				// discountTotal becomes the sum of all TAX amounts, and below taxAmount the sum of
				// all DISCOUNT amounts, each already multiplied by brand.
				if (calculations.get(CalculatorType.TAX) != null) {
					for (final BigDecimal tax: calculations.get(CalculatorType.TAX)) {
						totals.discountTotal = totals.discountTotal.add(tax);
					}
				}

				totals.taxAmount = BigDecimal.ZERO;
				if (calculations.get(CalculatorType.DISCOUNT) != null) {
					for (final BigDecimal discount: calculations.get(CalculatorType.DISCOUNT)) {
						totals.taxAmount = totals.taxAmount.add(discount);
					}
				}
			}
		} else {

			// taxAmount has to be set here because the Totals initializer leaves it null.
			totals.multiRate = false;
			totals.taxAmount = BigDecimal.ZERO;
			totals.discountTotal = BigDecimal.ZERO;
		}
		return totals;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Copies the caller's list, so later changes to that list do not alter the order.
	 */
	public OrderCalculator(final List<CalculatorType> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	public OrderCalculator() {
		items.clear();
	}

	/**
	 * Each name matches a CalculatorType whose toString equals it ignoring case; unmatched names
	 * are dropped and a repeated name adds the type again.
	 */
	public OrderCalculator(final String [] names) {

		items.clear();
		for (final String name: names) {

			for (final CalculatorType type: CalculatorType.values()) {

				if (type.toString().equalsIgnoreCase(name)) {

					items.add(type);
					break;
				}
			}
		}
	}

	@Override
	public Map<Integer, ? extends Serializable> toStateMap() {
		return null;
	}

	@Override
	public void fromStateMap(final Map<Integer, ? extends Serializable> stateMap) {
		// no flags to set here
	}

	// taxation order of operations
	public final List<CalculatorType> items = new ArrayList<>();
	/**
	 * Both start at -1 and are handed unchanged to every round and calculate call; nothing in this
	 * class assigns them.
	 */
	public int startIndex = -1, endIndex = -1;
}
