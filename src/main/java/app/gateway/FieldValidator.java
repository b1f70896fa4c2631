/*
 * Checks a request, given as a map from tag strings to string values, against static rule tables
 * and returns either null or an error map. The static initializer fills the type-name list, the
 * allowed-value lists, the per-tag definitions and the per-type rule lists (through
 * initTransactionRules), then the groups of alternative required tags, and sets UTC on the three
 * date formats. validateFields reads DF48 to pick a type, checks that at least one required group
 * is present, then walks the type's rule list and dispatches each present tag on its definition's
 * type code, sending string-like codes to validateValue. It then rejects any tag not named in the
 * rule list and, unless successMode is set, runs cross-field checks through shouldCheckField and
 * isPairConsistent. Every failure is packed by buildErrorResult, and the first failure found
 * decides the result.
 */
package app.gateway;

import app.common.util.CollectionHelper;
import app.txn.type.RequestType;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Validates request maps keyed by tags, where DF48 names the request type. All tables are static
 * and filled once by the initializer. validateFields only reads them, and builds the DF24
 * definition per call.
 */
public class FieldValidator {
	/**
	 * Used directly by the DATE branch of validateFields, without taking a copy. It is set to UTC
	 * at the end of the static initializer, so parsed values are read as UTC calendar days.
	 */
	public static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
	/**
	 * Template for the fourteen-digit timestamps checked by the T branch, which clones it on each
	 * call. The clone carries the UTC zone set in the initializer.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
	/**
	 * Template for card expiry text: a two-digit month, a slash, then a two-digit year. The E
	 * branch clones it and uses the copy both to read the value and to compute the current month.
	 */
	public static final SimpleDateFormat expiryDateFormat = new SimpleDateFormat("MM/yy", Locale.ENGLISH);
	/**
	 * Holds the string forms of all RequestType constants in declaration order. validateFields
	 * rejects a DF48 value that is not in this list with 4102, unless successMode is true.
	 */
	public static final List<String> transactionTypeNames = new ArrayList<String>();
	/**
	 * Maps a tag to the six-slot array built by fieldDefinition: type code, minimum, maximum,
	 * flag, regex and allowed-value list name. An empty slot means that limit is not applied. A
	 * tag named in a rule list but missing here fails validateFields with 4100. DF24 is the
	 * exception, because its definition is built per call.
	 */
	public static final Map<String, String[]> fieldDefinitions = new HashMap<String, String[]>();
	/**
	 * Maps a type name to alternative groups of tags. validateFields passes the type if every tag
	 * of at least one group is a key of the request, and returns 4104 if no group is complete.
	 * Types with no entry skip this step.
	 */
	public static final Map<String, List<String[]>> requiredFieldsByTransaction = new HashMap<String, List<String[]>>();
	/**
	 * Maps a type name to its ordered list of [tag, enforcement] pairs. Only "M" is acted on as
	 * mandatory, while "O" and "C" entries are checked only when the tag is present. The list also
	 * serves as the set of accepted keys: any request key not named in it fails with 4103. A type
	 * with no list fails with 4102.
	 */
	public static final Map<String, List<String[]>> fieldRulesByTransaction = new HashMap<String, List<String[]>>();
	/**
	 * Named lists of accepted values. validateValue consults them through isInRepository, using
	 * the name in a definition's sixth slot, and membership is an exact, case-sensitive match.
	 */
	public static final Map<String, List<String>> allowedValueRepositories = new HashMap<String, List<String>>();
	/**
	 * Rules for this name are stored under the value the field holds when the class initializes,
	 * and a DF48 equal to that value finds them. Changing the field afterwards does not re-key the
	 * stored list.
	 */
	public static String initiateSessionName = "InitiateSession";
	public static String initiateUserSettingName = "InitiateUserSetting";

	static {
		// Names are taken through toString, the same form used as keys in both rule maps and
		// compared with DF48.
		for (int i = 0; i < RequestType.values().length; i++) {
			transactionTypeNames.add(RequestType.values()[i].toString());
		}

		// Only these uppercase codes pass for tags whose definition names Currency. For example,
		// "usd" passes the three-character length check of DF4C but fails membership with 4117.
		List<String> currencies = new ArrayList<String>();
		currencies.add("USD");
		currencies.add("EUR");
		currencies.add("AUD");
		currencies.add("BRL");
		currencies.add("CAD");
		currencies.add("GBP");
		currencies.add("HKD");
		allowedValueRepositories.put("Currency", currencies);

		// These are the JDK's two-letter ISO country codes. A one-character value such as "U"
		// passes DF35's 1..2 length check and then fails membership with 4118.
		List<String> countries = new ArrayList<String>();
		for (String s : Locale.getISOCountries())
			countries.add(s);
		Collections.sort(countries);
		allowedValueRepositories.put("Country", countries);

		// Stored in uppercase. validateValue retries the lookup on the uppercased value, so "png"
		// is accepted for DF7B.
		List<String> imageFormats = new ArrayList<String>();
		imageFormats.add("PNG");
		imageFormats.add("JPG");
		allowedValueRepositories.put("ImageFormat", imageFormats);

		// validateFields dispatches each definition on its first slot. "S" and "H" go to
		// validateValue for length, regex and list checks. "B64" checks length and then regex, and
		// "B" accepts only "0" or "1". "I", "A" and "D" parse numbers and compare them with the
		// bounds, where a flag of "1" makes the bounds inclusive and any other flag makes them
		// exclusive. "T", "DATE" and "E" parse dates.
		fieldDefinitions.put("DF16", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DFC6", FieldValidator.fieldDefinition("H", "2", "2", "", "^[0-9a-fA-F]{2}", ""));
		// Amounts from 0 through 999999999 with flag "1", so both ends are accepted, with at most
		// three decimal places.
		fieldDefinitions.put("DF26", FieldValidator.fieldDefinition("A", "0", "999999999", "1", "", ""));
		fieldDefinitions.put("DF27", FieldValidator.fieldDefinition("A", "0", "999999999", "1", "", ""));
		fieldDefinitions.put("DF49", FieldValidator.fieldDefinition("A", "0", "999999999", "1", "", ""));
		fieldDefinitions.put("DFA7", FieldValidator.fieldDefinition("A", "0", "999999999", "1", "", ""));
		fieldDefinitions.put("DF87", FieldValidator.fieldDefinition("A", "0", "999999999", "1", "", ""));
		fieldDefinitions.put("DF7F", FieldValidator.fieldDefinition("A", "0", "999999999", "1", "", ""));
		fieldDefinitions.put("DF4A", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF88", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF4B", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		// The exact length of 3 is checked before Currency membership, so "US" fails with 4122 and
		// "XYZ" fails with 4117.
		fieldDefinitions.put("DF4C", FieldValidator.fieldDefinition("S", "3", "3", "", "", "Currency"));
		// Requires the 8-4-4-4-12 layout of hex groups. The same pattern and the fixed length of
		// 36 are also used for DF29, DF42 and DF70.
		fieldDefinitions.put("DF13", FieldValidator.fieldDefinition("S", "36", "36", "",
				"^(\\{){0,1}[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}(\\}){0,1}$", ""));
		fieldDefinitions.put("DF29", FieldValidator.fieldDefinition("S", "36", "36", "",
				"^(\\{){0,1}[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}(\\}){0,1}$", ""));
		fieldDefinitions.put("DF42", FieldValidator.fieldDefinition("S", "36", "36", "",
				"^(\\{){0,1}[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}(\\}){0,1}$", ""));
		fieldDefinitions.put("DF28", FieldValidator.fieldDefinition("S", "1", "50", "", "", ""));
		fieldDefinitions.put("DF2D", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		// The bound slots are empty because the boolean branch reads only the value, which must be
		// exactly "0" or "1"; "true" fails with 4110.
		fieldDefinitions.put("DFD5", FieldValidator.fieldDefinition("B", "", "", "", "", ""));
		fieldDefinitions.put("DF44", FieldValidator.fieldDefinition("B", "", "", "", "", ""));
		fieldDefinitions.put("DF37", FieldValidator.fieldDefinition("B", "", "", "", "", ""));
		// The value needs a local part, an @, one or more dot-terminated labels and a final label
		// of two to four letters, within 5 to 128 characters. A pattern miss gives 4111.
		fieldDefinitions.put("DF36", FieldValidator.fieldDefinition("S", "5", "128", "",
				"^[A-Za-z0-9._%+-]+@(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$", ""));
		fieldDefinitions.put("DF2E", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF4D", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF4E", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF4F", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF32", FieldValidator.fieldDefinition("S", "1", "50", "", "", ""));
		fieldDefinitions.put("DF2F", FieldValidator.fieldDefinition("S", "1", "128", "", "", ""));
		fieldDefinitions.put("DF30", FieldValidator.fieldDefinition("S", "1", "128", "", "", ""));
		fieldDefinitions.put("DF33", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DF34", FieldValidator.fieldDefinition("S", "1", "50", "", "", ""));
		fieldDefinitions.put("DF35", FieldValidator.fieldDefinition("S", "1", "2", "", "", "Country"));
		fieldDefinitions.put("DF31", FieldValidator.fieldDefinition("S", "1", "50", "", "", ""));
		fieldDefinitions.put("DF40", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		// The value must be 11 to 24 characters and digits only. The CardNumber name then sends it
		// to the Luhn check in validateValue, unless skipLuhnCheck is true.
		fieldDefinitions.put("DF2A", FieldValidator.fieldDefinition("S", "11", "24", "", "\\d{11,24}", "CardNumber"));
		fieldDefinitions.put("DF50", FieldValidator.fieldDefinition("S", "1", "50", "", "", ""));
		// Handled by the expiry branch, which parses with expiryDateFormat and reads none of the
		// other slots.
		fieldDefinitions.put("DF2B", FieldValidator.fieldDefinition("E", "", "", "", "\\d{2}[/]\\d{2}", ""));
		fieldDefinitions.put("DF3F", FieldValidator.fieldDefinition("S", "3", "4", "", "\\d{3,4}", ""));
		fieldDefinitions.put("DF20", FieldValidator.fieldDefinition("S", "1", "256", "", "", ""));
		// Hex of exactly 16 or exactly 20 characters. Eighteen hex characters pass the length
		// check but fail the pattern with 4111.
		fieldDefinitions.put("DF23", FieldValidator.fieldDefinition("H", "16", "20", "", "[0-9a-fA-F]{16}|[0-9a-fA-F]{20}", ""));
		fieldDefinitions.put("DF52", FieldValidator.fieldDefinition("S", "7", "50", "", "", "IpAddress"));
		// Inclusive bounds: -90 and 90 pass, while 90.5 fails with 4131, as does any value with
		// more than six decimal places.
		fieldDefinitions.put("DF53", FieldValidator.fieldDefinition("D", "-90", "90", "1", "", ""));
		fieldDefinitions.put("DF54", FieldValidator.fieldDefinition("D", "-180", "180", "1", "", ""));
		fieldDefinitions.put("DF7C", FieldValidator.fieldDefinition("S", "1", "2000", "", "", ""));
		fieldDefinitions.put("DFCA", FieldValidator.fieldDefinition("S", "1", "2000", "", "", ""));
		fieldDefinitions.put("DF55", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF56", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF57", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF58", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF59", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF5A", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		// An integer with flag "0", so both bounds are exclusive. "1" fails with 4120, "2" passes,
		// and "2147483647" fails with 4121.
		fieldDefinitions.put("DF3C", FieldValidator.fieldDefinition("I", "1", "2147483647", "0", "", ""));
		// Inclusive 0..999: "0" and "999" pass, "1000" fails with 4121 and "-1" fails with 4120.
		fieldDefinitions.put("DF69", FieldValidator.fieldDefinition("I", "0", "999", "1", "", ""));
		fieldDefinitions.put("DF6A", FieldValidator.fieldDefinition("I", "0", "999", "1", "", ""));
		// A timestamp with no minimum, a maximum of "1" meaning the current time, and the
		// inclusive flag. A value later than the moment of the check fails with 4125.
		fieldDefinitions.put("DF6B", FieldValidator.fieldDefinition("T", "", "1", "1", "", ""));
		fieldDefinitions.put("DF6C", FieldValidator.fieldDefinition("T", "", "1", "1", "", ""));
		fieldDefinitions.put("DF6D", FieldValidator.fieldDefinition("H", "2", "2", "", "^[0-9a-fA-F]{2}", ""));
		fieldDefinitions.put("DFB7", FieldValidator.fieldDefinition("H", "2", "2", "", "^[0-9a-fA-F]{2}", ""));
		fieldDefinitions.put("DF5E", FieldValidator.fieldDefinition("S", "4", "4", "", "[0-9]{4}", ""));
		fieldDefinitions.put("DF70", FieldValidator.fieldDefinition("S", "36", "36", "",
				"^(\\{){0,1}[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}(\\}){0,1}$", ""));
		// The length slots are empty, so only the Base64 pattern applies: groups of four
		// characters, with optional "=" or "==" padding at the end. "abc" fails with 4006.
		fieldDefinitions.put("DF51", FieldValidator.fieldDefinition("B64", "", "",
				"", "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$", ""));
		// Base64 text of 1000 to 50000 characters. A 999-character value fails with 4122 and a
		// 50001-character value fails with 4123, both before the pattern is tried.
		fieldDefinitions.put("DF67", FieldValidator.fieldDefinition("B64", "1000", "50000", "",
				"^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$", ""));
		fieldDefinitions.put("DFC7", FieldValidator.fieldDefinition("B64", "1000", "50000", "",
				"^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$", ""));
		// The flag slot is set, but the string branch passes only length, pattern and list name to
		// validateValue, so the flag has no effect here.
		fieldDefinitions.put("DF89", FieldValidator.fieldDefinition("S", "1", "255", "1", "", ""));
		fieldDefinitions.put("DF7E", FieldValidator.fieldDefinition("I", "1", "99999", "1", "", ""));
		// Checks a length of 0..4 and ImageFormat membership. An empty value never reaches this
		// check, because validateFields rejects empty values with 4100 first.
		fieldDefinitions.put("DF7B", FieldValidator.fieldDefinition("S", "0", "4", "", "", "ImageFormat"));
		fieldDefinitions.put("DF7D", FieldValidator.fieldDefinition("S", "0", "50", "", "", ""));
		fieldDefinitions.put("DF66", FieldValidator.fieldDefinition("S", "0", "255", "", "", ""));
		fieldDefinitions.put("DF68", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF11", FieldValidator.fieldDefinition("S", "5", "64", "", "", ""));
		fieldDefinitions.put("DF12", FieldValidator.fieldDefinition("S", "5", "64", "", "", ""));
		fieldDefinitions.put("DF65", FieldValidator.fieldDefinition("S", "5", "64", "", "", ""));
		fieldDefinitions.put("DF8B", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF8C", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF8D", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF8E", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DFA6", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DFB8", FieldValidator.fieldDefinition("B64", "1000", "50000", "",
				"^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$", ""));
		fieldDefinitions.put("DFA5", FieldValidator.fieldDefinition("S", "1", "140", "", "", ""));
		fieldDefinitions.put("DFD7", FieldValidator.fieldDefinition("S", "1", "96", "", "", ""));
		fieldDefinitions.put("DFAB", FieldValidator.fieldDefinition("I", "0", "99", "1", "", ""));
		fieldDefinitions.put("DFAC", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFAD", FieldValidator.fieldDefinition("I", "0", "99", "1", "", ""));
		fieldDefinitions.put("DFAE", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFB9", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFBA", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFBB", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFBC", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFBD", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFBE", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFBF", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFC0", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFC1", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DFC3", FieldValidator.fieldDefinition("S", "1", "512", "", "", ""));
		fieldDefinitions.put("DF77", FieldValidator.fieldDefinition("B", "", "", "", "", ""));
		fieldDefinitions.put("DFA8", FieldValidator.fieldDefinition("B", "", "", "", "", ""));
		fieldDefinitions.put("DFCB", FieldValidator.fieldDefinition("B", "", "", "", "", ""));
		fieldDefinitions.put("DFD0", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DF10", FieldValidator.fieldDefinition("S", "1", "255", "", "", ""));
		fieldDefinitions.put("DF75", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFE1", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFD1", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFE3", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFE4", FieldValidator.fieldDefinition("S", "1", "1024", "", "", ""));
		fieldDefinitions.put("DFD2", FieldValidator.fieldDefinition("S", "1", "1024", "", "", ""));
		fieldDefinitions.put("DF5F", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DF73", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFD3", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFD4", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DF39", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DF79", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		// HashMap.put replaces the DF5E entry made earlier, so DF5E values are checked for length
		// 4 only, with no digit pattern.
		fieldDefinitions.put("DF5E", FieldValidator.fieldDefinition("S", "4", "4", "", "", ""));
		fieldDefinitions.put("DF3A", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFD6", FieldValidator.fieldDefinition("S", "1", "5", "", "", ""));
		// Only a lower bound applies, and it is inclusive: "0" fails with 4120, while any value up
		// to the int limit passes. Larger numbers fail to parse and give 4115.
		fieldDefinitions.put("DFCC", FieldValidator.fieldDefinition("I", "1", "", "1", "", ""));
		fieldDefinitions.put("DF74", FieldValidator.fieldDefinition("S", "1", "64", "", "", ""));
		fieldDefinitions.put("DFE5", FieldValidator.fieldDefinition("B", "", "", "", "", ""));
		fieldDefinitions.put("DFF1", FieldValidator.fieldDefinition("S", "0", "1024", "", "", ""));

		// Fills fieldRulesByTransaction for the RequestType types before the InitiateSession and
		// InitiateUserSetting lists are added below.
		initTransactionRules();

		// Two alternatives: DF20 with DF23, or DF2A with DF2B. A request with only DF2A fails the
		// first group on DF20 and the second group on DF2B, so the 4104 error names DF2B, the tag
		// missing from the last group tried.
		List<String[]> coreSetupReauired = new ArrayList<String[]>();
		coreSetupReauired.add(FieldValidator.fieldPair("DF20", "DF23"));
		coreSetupReauired.add(FieldValidator.fieldPair("DF2A", "DF2B"));

		// Single-tag alternatives, so either DF3C or DF42 is enough.
		List<String[]> notListsAllow = new ArrayList<String[]>();
		notListsAllow.add(new String[] { "DF3C" });
		notListsAllow.add(new String[] { "DF42" });

		// Either DF3C or DF13 is enough.
		List<String[]> getDetailsRequired = new ArrayList<String[]>();
		getDetailsRequired.add(new String[] { "DF3C" });
		getDetailsRequired.add(new String[] { "DF13" });

		// Either DF6A or DF6B is enough.
		List<String[]> getTransactionsRequired = new ArrayList<String[]>();
		getTransactionsRequired.add(new String[] { "DF6A" });
		getTransactionsRequired.add(new String[] { "DF6B" });

		// Either DF3C or DF70 is enough.
		List<String[]> notListsRequired = new ArrayList<String[]>();
		notListsRequired.add(new String[] { "DF3C" });
		notListsRequired.add(new String[] { "DF70" });

		// Either DF13 or DF70 is enough.
		List<String[]> transLookupRequired = new ArrayList<String[]>();
		transLookupRequired.add(new String[] { "DF13" });
		transLookupRequired.add(new String[] { "DF70" });

		// The same list instance is registered for several types, so a change to one of these
		// lists affects every type that shares it.
		requiredFieldsByTransaction.put(RequestType.CreditSale.toString(), coreSetupReauired);
		requiredFieldsByTransaction.put(RequestType.CreditRefund.toString(), coreSetupReauired);
		requiredFieldsByTransaction.put(RequestType.CreditVoid.toString(), notListsAllow);
		requiredFieldsByTransaction.put(RequestType.CreditRefundAgainstTransaction.toString(), notListsAllow);
		requiredFieldsByTransaction.put(RequestType.CashRefundAgainstTransaction.toString(), notListsAllow);

		requiredFieldsByTransaction.put(RequestType.GetTransactionDetails.toString(), getDetailsRequired);
		requiredFieldsByTransaction.put(RequestType.EmailReceipt.toString(), getDetailsRequired);

		requiredFieldsByTransaction.put(RequestType.GetTransactions.toString(), getTransactionsRequired);

		requiredFieldsByTransaction.put(RequestType.UpdateTransaction.toString(), notListsRequired);
		requiredFieldsByTransaction.put(RequestType.UploadSignatureImage.toString(), notListsRequired);
		requiredFieldsByTransaction.put(RequestType.UploadProductInfo.toString(), notListsRequired);

		requiredFieldsByTransaction.put(RequestType.GetOfflineTransactionDetails.toString(), transLookupRequired);
		requiredFieldsByTransaction.put(RequestType.CancelOfflineTransaction.toString(), transLookupRequired);

		// DF48, DF11 and DF12 are mandatory and the rest are optional. No
		// requiredFieldsByTransaction entry is made under this name, so for it only these rules
		// and the unknown-key check apply.
		List<String[]> initiateSessionRules = new ArrayList<String[]>();
		initiateSessionRules.add(FieldValidator.fieldPair("DF48", "M"));
		initiateSessionRules.add(FieldValidator.fieldPair("DF11", "M"));
		initiateSessionRules.add(FieldValidator.fieldPair("DF12", "M"));
		initiateSessionRules.add(FieldValidator.fieldPair("DF16", "O"));
		initiateSessionRules.add(FieldValidator.fieldPair("DFA8", "O"));
		initiateSessionRules.add(FieldValidator.fieldPair("DF31", "O"));
		initiateSessionRules.add(FieldValidator.fieldPair("DF36", "O"));
		initiateSessionRules.add(FieldValidator.fieldPair("DFC6", "O"));
		fieldRulesByTransaction.put(initiateSessionName, initiateSessionRules);

		// Only DF48 and DF11 are mandatory here. No required groups are registered under this name
		// either.
		List<String[]> initiateUserSettingRules = new ArrayList<String[]>();
		initiateUserSettingRules.add(FieldValidator.fieldPair("DF48", "M"));
		initiateUserSettingRules.add(FieldValidator.fieldPair("DF11", "M"));
		initiateUserSettingRules.add(FieldValidator.fieldPair("DF16", "O"));
		initiateUserSettingRules.add(FieldValidator.fieldPair("DF31", "O"));
		fieldRulesByTransaction.put(initiateUserSettingName, initiateUserSettingRules);

		// This runs last, but before any caller can use the class, so every parse and format,
		// including the clones taken in validateFields, runs in UTC.
		compactDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		expiryDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Returns null when the request passes; otherwise it returns the map from buildErrorResult,
	 * whose DF39 holds the code. successMode relaxes two steps: a DF48 missing from
	 * transactionTypeNames is not rejected at the first check, and the cross-field checks at the
	 * end are skipped. skipLuhnCheck is only passed through to validateValue. requestData is only
	 * read and never changed.
	 */
	public static HashMap<String, String> validateFields(Map<String, String> requestData, boolean successMode, boolean skipLuhnCheck) {
		String typeTag = requestData.get("DF48");
		Map<String, String> errorTagPair = null;
		// An absent DF48 gives 4101 naming DF48. Because typeTag is null, the result carries no
		// DF48 key, and the method falls through to the final return.
		if (typeTag == null)
			errorTagPair = buildErrorResult("4101", "DF48", typeTag);
		else if (transactionTypeNames.indexOf(typeTag) < 0 && !successMode)
			errorTagPair = buildErrorResult("4102", "DF48", typeTag);
		else {
			// Step one is the required-group check; the per-tag rules follow after it.
			List<String[]> requiredConditionalFields = requiredFieldsByTransaction.get(typeTag);
			if (requiredFieldsByTransaction.get(typeTag) != null) {
				// Holds the last group member found missing, which is the tag named in a 4104
				// error.
				String missingTag = "";
				boolean condPassed = true;
				// The first fully present group ends the loop with condPassed still true.
				// condPassed turns false only when the last group also fails, so an empty group
				// list passes. For CreditVoid with only DF42, the first group fails on DF3C and
				// the second passes. Only key presence counts here; an empty value is caught later
				// with 4100.
				for (int i = 0; i < requiredConditionalFields.size(); i++) {
					String[] condFieldPair = requiredConditionalFields.get(i);
					boolean subCondPassed = true;
					for (int m = 0; m < condFieldPair.length; m++) {
						if (!requestData.containsKey(condFieldPair[m])) {
							subCondPassed = false;
							missingTag = condFieldPair[m];
							break;
						}
					}
					if (subCondPassed)
						break;
					else {
						if (i == requiredConditionalFields.size() - 1)
							condPassed = false;
					}
				}

				// Returns at once, before any per-tag validation.
				if (!condPassed) {
					errorTagPair = buildErrorResult("4104", missingTag, typeTag);
					return (HashMap<String, String>) errorTagPair;
				}
			}

			// A type with no rule list ends here with 4102. When successMode is true, this is
			// where an unrecognised DF48 value that has no list is rejected.
			List<String[]> fieldValidationRules = fieldRulesByTransaction.get(typeTag);
			if (fieldValidationRules == null) {
				errorTagPair = buildErrorResult("4102", "DF48", typeTag);
				return (HashMap<String, String>) errorTagPair;
			}
			// Collects every tag named in the rule list, for the unknown-key check after the loop.
			List<String> checkedFields = new ArrayList<String>();
			for (int i = 0; i < fieldValidationRules.size(); i++) {
				String errorCode = null;
				String[] entry = fieldValidationRules.get(i);
				// The tag is added before the DF48 skip and before any presence test, so every
				// listed tag is accepted as a key whether or not it is validated.
				checkedFields.add(entry[0]);
				// DF48 was already checked against the type lists above and has no
				// fieldDefinitions entry, so it is skipped here instead of failing with 4100.
				if ("DF48".equals(entry[0]))
					continue;

				// Only "M" forces presence: a null value, including an absent key, gives 4101. "O"
				// and "C" entries fall through to the presence test below, and this loop gives "C"
				// no check of its own.
				if ("M".equals(entry[1])) {
					if (requestData.get(entry[0]) == null) {
						errorTagPair = buildErrorResult("4101", entry[0], typeTag);
						return (HashMap<String, String>) errorTagPair;
					}
				}

				String value = requestData.get(entry[0]);
				// Absent tags are skipped, so optional tags are validated only when they are sent.
				if (requestData.containsKey(entry[0])) {
					String[] amountDefinition;
					if (typeTag.equals(RequestType.CashSale.toString())) {
						// DF24 is redefined on every pass, just before its lookup, so its rule
						// depends on the request type. For CashSale the flag is "1" and 0 through
						// 1000000000 are accepted. For any other type the flag is "0" and the
						// amount must be strictly above 0 and below 1000000000. The definition
						// stays local to this call and is not stored in the shared static map.
						amountDefinition = FieldValidator.fieldDefinition("A", "0", "1000000000", "1", "", "");
					} else {
						amountDefinition = FieldValidator.fieldDefinition("A", "0", "1000000000", "0", "", "");
					}
					// DF24 always uses the per-call definition, and every other tag reads the
					// shared table.
					String[] fieldConstraint = "DF24".equals(entry[0]) ? amountDefinition : fieldDefinitions.get(entry[0]);

					if (fieldConstraint != null) {
						// A present key with a null or empty value fails with 4100 before any type
						// check, so a minimum length of 0 in a definition never admits an empty
						// string.
						if (value == null || value.equals("")) {
							errorTagPair = buildErrorResult("4100", entry[0], typeTag);
							return (HashMap<String, String>) errorTagPair;
						}

						String minValuePar = "";
						String maxValuePar = "";
						String patternPar = "";
						String repoName = "";

						// The string and hex codes share validateValue, and the flag slot is not
						// passed to it.
						if ("S".equals(fieldConstraint[0])) {
							minValuePar = fieldConstraint[1];
							maxValuePar = fieldConstraint[2];
							patternPar = fieldConstraint[4];
							repoName = fieldConstraint[5];
							errorCode = validateValue(value, minValuePar, maxValuePar, patternPar, repoName, skipLuhnCheck);

						} else if ("H".equals(fieldConstraint[0])) {
							minValuePar = fieldConstraint[1];
							maxValuePar = fieldConstraint[2];
							patternPar = fieldConstraint[4];
							repoName = fieldConstraint[5];
							errorCode = validateValue(value, minValuePar, maxValuePar, patternPar, repoName, skipLuhnCheck);
						} else if ("B64".equals(fieldConstraint[0])) {
							// Base64 path: the length errors 4122 and 4123 take priority, and a
							// pattern miss gives 4006 rather than the 4111 used by validateValue.
							minValuePar = fieldConstraint[1];
							maxValuePar = fieldConstraint[2];
							patternPar = fieldConstraint[4];
							repoName = fieldConstraint[5];

							// first length, then pattern

							if (minValuePar.length() > 0 && value.length() < Integer.valueOf(minValuePar).intValue()) {
								errorCode = "4122";
							} else if ((minValuePar.length() > 0 && value.length() < Integer.valueOf(minValuePar).intValue())
									|| (maxValuePar.length() > 0 && value.length() > Integer.valueOf(maxValuePar).intValue())) {
								errorCode = "4123";
							} else if (!Pattern.matches(patternPar, value)) {
								errorCode = "4006";
							}

						} else if ("B".equals(fieldConstraint[0])) {
							if ("1".equals(value) || "0".equals(value)) {
								errorCode = null;
							} else
								errorCode = "4110";
						} else if ("I".equals(fieldConstraint[0])) {
							// Integer path. Integer.valueOf accepts only an optional sign and
							// decimal digits, so "1.0", " 5" or a value beyond the int range
							// throws and is reported as 4115.
							minValuePar = fieldConstraint[1];
							maxValuePar = fieldConstraint[2];
							String inclusivePar = fieldConstraint[3];
							try {
								int valInt = Integer.valueOf(value).intValue();
								errorCode = null;
								// With flag "1" a value equal to a bound passes; with any other
								// flag it fails. The maximum is tested only if the minimum passed,
								// so only one code is reported.
								boolean inclusive = "1".equals(inclusivePar);
								if (minValuePar.length() > 0) {
									int minInt = Integer.valueOf(minValuePar).intValue();
									if ((inclusive && valInt < minInt) || (!inclusive && valInt <= minInt))
										errorCode = "4120";
								}
								if (errorCode == null && maxValuePar.length() > 0) {
									int maxInt = Integer.valueOf(maxValuePar).intValue();
									if ((inclusive && valInt > maxInt) || (!inclusive && valInt >= maxInt))
										errorCode = "4121";
								}
							} catch (Exception ex) {
								GatewayUtils.logDebug("validateInteger", ex.toString());
								errorCode = "4115";
							}
						} else if ("A".equals(fieldConstraint[0])) {
							// Amount path, used for DF24 and the other "A" definitions.
							minValuePar = fieldConstraint[1];
							maxValuePar = fieldConstraint[2];
							patternPar = fieldConstraint[4];
							String decOnlyPar = fieldConstraint[3];
							try {
								// 4116 is preset so that any exit other than the passing path
								// below leaves a failure code.
								errorCode = "4116";
								// Text containing an exponent marker, in either case, is refused
								// before parsing, because BigDecimal would accept "1E3".
								if (!value.toUpperCase().contains("E")) {
									BigDecimal valBig = new BigDecimal(value);
									// scale is the number of digits after the point as written:
									// "10.50" has scale 2, while "1.2345" has scale 4 and fails
									// with 4119. Trailing zeros count, so "1.0000" also fails.
									int decimalCount = valBig.scale();
									if (decimalCount <= 3) {
										errorCode = null;
										boolean inclusive = "1".equals(decOnlyPar);
										if (minValuePar.length() > 0) {
											BigDecimal minBig = new BigDecimal(minValuePar);
											// With DF26's inclusive range of 0..999999999, "-0.01"
											// fails with 4120 and "999999999.001" fails with 4121.
											if ((inclusive && valBig.compareTo(minBig) < 0)
													|| (!inclusive && valBig.compareTo(minBig) <= 0)) {
												errorCode = "4120";
											}
										}
										if (errorCode == null && maxValuePar.length() > 0) {
											BigDecimal maxBig = new BigDecimal(maxValuePar);
											if ((inclusive && valBig.compareTo(maxBig) > 0)
													|| (!inclusive && valBig.compareTo(maxBig) >= 0)) {
												errorCode = "4121";
											}
										}
										// When a definition gives a pattern, it is matched against
										// the original text after the numeric checks, and a miss
										// gives 4116.
										if (errorCode == null && patternPar.length() > 0) {
											if (!Pattern.matches(patternPar, value))
												errorCode = "4116";
										}
									} else
										errorCode = "4119";
								} else
									errorCode = "4116";
							} catch (Exception ex) {
								// BigDecimal throws NumberFormatException on text such as "12a",
								// and that case lands here.
								errorCode = "4116";
							}
						} else if ("D".equals(fieldConstraint[0])) {
							// Decimal path. It works like the amount path but allows up to six
							// places and does not refuse exponent text. Every failure, whether
							// parse, scale, range or pattern, gives 4131.
							minValuePar = fieldConstraint[1];
							maxValuePar = fieldConstraint[2];
							patternPar = fieldConstraint[4];
							String decOnlyPar = fieldConstraint[3];
							try {
								errorCode = "4131";
								BigDecimal valBig = new BigDecimal(value);
								int decimalCount = valBig.scale();
								// For DF54, "-180.000000" has scale 6 and passes the inclusive
								// bound, while "12.3456789" has scale 7 and keeps the preset 4131.
								if (decimalCount <= 6) {
									errorCode = null;
									boolean inclusive = "1".equals(decOnlyPar);
									if (minValuePar.length() > 0) {
										BigDecimal minBig = new BigDecimal(minValuePar);
										if ((inclusive && valBig.compareTo(minBig) < 0) || (!inclusive && valBig.compareTo(minBig) <= 0)) {
											errorCode = "4131";
										}
									}
									if (errorCode == null && maxValuePar.length() > 0) {
										BigDecimal maxBig = new BigDecimal(maxValuePar);
										if ((inclusive && valBig.compareTo(maxBig) > 0) || (!inclusive && valBig.compareTo(maxBig) >= 0)) {
											errorCode = "4131";
										}
									}
									if (errorCode == null && patternPar.length() > 0) {
										if (!Pattern.matches(patternPar, value))
											errorCode = "4131";
									}
								}
							} catch (Exception ex) {
								errorCode = "4131";
							}
						} else if ("DATE".equals(fieldConstraint[0])) {
							// Date path for eight-digit year-month-day text. Bad text fails with
							// 4112 and an out-of-range date with 4124. It reads compactDateFormat
							// itself rather than a copy.
							minValuePar = fieldConstraint[1];
							maxValuePar = fieldConstraint[2];
							String onlyFuturePar = fieldConstraint[3];
							errorCode = "4112";
							try {
								Date inputDate = compactDateFormat.parse(value);
								// SimpleDateFormat is lenient by default, so an impossible day can
								// parse into the next month. Formatting the result back and
								// comparing it with the input rejects such text, and text with
								// extra characters, with 4112.
								if (value.equals(compactDateFormat.format(inputDate))) {
									errorCode = null;
									// The fourth slot acts as the inclusive switch here, just as
									// in the numeric paths.
									boolean inclusive = "1".equals(onlyFuturePar);
									if (minValuePar.length() > 0) {
										Date minDate = null;
										// A bound of "1" means the moment of the call; any other
										// bound is parsed as a date in the same format.
										if ("1".equals(minValuePar))
											minDate = new Date();
										else
											minDate = compactDateFormat.parse(minValuePar);
										if ((inclusive && inputDate.compareTo(minDate) < 0) || (!inclusive && inputDate.compareTo(minDate) <= 0))
											errorCode = "4124";
									}
									if (errorCode == null && maxValuePar.length() > 0) {
										Date maxDate = null;
										if ("1".equals(maxValuePar))
											maxDate = new Date();
										else
											maxDate = compactDateFormat.parse(maxValuePar);
										if ((inclusive && inputDate.compareTo(maxDate) > 0) || (!inclusive && inputDate.compareTo(maxDate) >= 0))
											errorCode = "4124";
									}
								}
							} catch (Exception ex) {
								errorCode = "4112";
							}
						} else if ("T".equals(fieldConstraint[0])) {
							// Timestamp path: bad text fails with 4114 and an out-of-range value
							// with 4125. Bounds work as in the date path, with "1" meaning the
							// current time.
							minValuePar = fieldConstraint[1];
							maxValuePar = fieldConstraint[2];
							String onlyFuturePar = fieldConstraint[3];
							errorCode = "4114";
							// Each call works on its own copy of the shared format.
							SimpleDateFormat dateTimeFormat = (SimpleDateFormat) FieldValidator.dateTimeFormat.clone();
							try {
								Date inputDate = dateTimeFormat.parse(value);
								// Round-trip check as in the date path. A value must be exactly
								// fourteen digits that reformat to themselves, so a thirteenth
								// month or a sixty-first minute fails with 4114.
								if (value.equals(dateTimeFormat.format(inputDate))) {
									errorCode = null;
									boolean inclusive = "1".equals(onlyFuturePar);
									if (minValuePar.length() > 0) {
										Date minDate = null;
										if ("1".equals(minValuePar))
											minDate = new Date();
										else
											minDate = dateTimeFormat.parse(minValuePar);
										if ((inclusive && inputDate.compareTo(minDate) < 0)
												|| (!inclusive && inputDate.compareTo(minDate) <= 0))
											errorCode = "4125";
									}
									if (errorCode == null && maxValuePar.length() > 0) {
										Date maxDate = null;
										if ("1".equals(maxValuePar))
											maxDate = new Date();
										else
											maxDate = dateTimeFormat.parse(maxValuePar);
										if ((inclusive && inputDate.compareTo(maxDate) > 0)
												|| (!inclusive && inputDate.compareTo(maxDate) >= 0))
											errorCode = "4125";
									}
								}
							} catch (Exception ex) {
								errorCode = "4114";
							}
						} else if ("E".equals(fieldConstraint[0])) {
							// Card expiry path: text that does not round-trip fails with 4113, and
							// a month already past fails with 4126.
							errorCode = "4113";
							// Each call works on its own copy of the shared format.
							SimpleDateFormat expiryDateFormat = (SimpleDateFormat) FieldValidator.expiryDateFormat.clone();
							try {
								Date inputDate = expiryDateFormat.parse(value);
								// A single-digit month reformats with a leading zero and then
								// fails the comparison, so the text must be exactly two digits, a
								// slash and two digits.
								if (value.equals(expiryDateFormat.format(inputDate))) {
									// Formatting the current time and parsing it back truncates it
									// to the first instant of the current month in UTC, the same
									// form a parsed expiry has. An expiry in the current month
									// therefore compares equal and passes, and only an earlier
									// month gives 4126.
									Date currentDate = expiryDateFormat.parse(expiryDateFormat.format(new Date()));
									GatewayUtils.logDebug("validateCardExp", inputDate + " , " + currentDate);
									if (inputDate.compareTo(currentDate) < 0)
										errorCode = "4126";
									else
										errorCode = null;
								}
							} catch (Exception ex) {
								errorCode = "4113";
							}
						}

						// Shared exit for all type branches, reporting the failing tag with its
						// code. A type code that matches no branch leaves errorCode null, so such
						// a tag is accepted.
						if (errorCode != null) {
							errorTagPair = buildErrorResult(errorCode, entry[0], typeTag);
							return (HashMap<String, String>) errorTagPair;
						}
					} else {
						// A rule names a tag that has no definition. This is written to standard
						// error and reported as 4100 for that tag, the same code used for an empty
						// value.
						System.err.println("Missing Field Definition.");
						errorTagPair = buildErrorResult("4100", entry[0], typeTag);
						return (HashMap<String, String>) errorTagPair;
					}
				}
			}

			// Additional checks

			for (String key : requestData.keySet()) {
				// Every request key must be named in the type's rule list. The first unknown key,
				// in the map's iteration order, is reported with 4103. A key checked only by
				// requiredFieldsByTransaction also needs a rule entry to pass here.
				if (checkedFields.indexOf(key) < 0) {
					errorTagPair = buildErrorResult("4103", key, typeTag);
					return (HashMap<String, String>) errorTagPair;
				}
			}

			// Cross-field checks run only when successMode is false, in which case typeTag has
			// already been found in transactionTypeNames.
			if (!successMode) {
				// Turns DF48 back into its enum constant so that its declaration position can
				// select the checks below.
				RequestType typeName = RequestType.valueOf(requestData.get("DF48"));
				// Cross-field checks keyed by the request type's declaration position
				switch (typeName.ordinal()) {
				// The case numbers are positions in RequestType's declaration order, so reordering
				// or inserting constants there changes which type gets which check.
				case 0:
					// Position 0: DFAB and DFAC must be sent together, and so must DFAD and DFAE.
					// A lone DFAB gives 4137. Cross-field errors pass null as the field, so the
					// result has no DF5C entry.
					if (isPairConsistent(requestData, "DFAB", "DFAC") && isPairConsistent(requestData, "DFAD", "DFAE")) {
						break;
					} else {
						errorTagPair = buildErrorResult("4137", null, typeName.toString());
						return (HashMap<String, String>) errorTagPair;
					}
				// Positions 1 and 13 share this body: if any of DF7B, DF7C or DFCA is sent, DF51
				// must be sent too, otherwise the result is 4132.
				case 1:
				case 13:
					if (shouldCheckField(requestData, "DF51")) {
						break;
					} else {
						errorTagPair = buildErrorResult("4132", null, typeName.toString());
						return (HashMap<String, String>) errorTagPair;
					}
				// The same rule applies with DF67 for position 14, and with DFC7 for position 15
				// below.
				case 14:
					if (shouldCheckField(requestData, "DF67")) {
						break;
					} else {
						errorTagPair = buildErrorResult("4132", null, typeName.toString());
						return (HashMap<String, String>) errorTagPair;
					}
				case 15:
					if (shouldCheckField(requestData, "DFC7")) {
						break;
					} else {
						errorTagPair = buildErrorResult("4132", null, typeName.toString());
						return (HashMap<String, String>) errorTagPair;
					}
				// Position 21: the values of DF12 and DF65 must differ, and equal values give
				// 4133.
				case 21:
					if (requestData.get("DF12").equals(requestData.get("DF65"))) {
						errorTagPair = buildErrorResult("4133", null, typeName.toString());
						return (HashMap<String, String>) errorTagPair;
					} else {
						break;
					}
				// Other positions have no cross-field rule.
				default:
					break;
				}
			}

		}
		// This is null when every step passed; otherwise it is the error map set by the DF48
		// checks at the top, which do not return early.
		return (HashMap<String, String>) errorTagPair;
	}

	/**
	 * Runs the string checks in a fixed order and returns the first failing code, or null: too
	 * short gives 4122, too long 4123, a regex miss 4111, and then the named list is checked. An
	 * empty minLength, maxLength, pattern or list name skips that step. Pattern.matches requires
	 * the whole string to match, so patterns without anchors still constrain every character.
	 */
	public static String validateValue(String inputString, String minLength, String maxLength, String patternOfInput, String repositoryName,
			boolean skipLuhnCheck) {
		String errorCode = null;
		// Lengths are String.length() values, so they count UTF-16 units rather than bytes.
		if (minLength.length() > 0 && inputString.length() < Integer.valueOf(minLength).intValue())
			errorCode = "4122";
		else if ((minLength.length() > 0 && inputString.length() < Integer.valueOf(minLength).intValue())
				|| (maxLength.length() > 0 && inputString.length() > Integer.valueOf(maxLength).intValue())) {
			errorCode = "4123";
		} else if (patternOfInput.length() > 0 && !Pattern.matches(patternOfInput, inputString)) {
			errorCode = "4111";
		} else if (repositoryName.length() > 0 && !isInRepository(inputString, repositoryName)) {
			// Reached only when the value is not in the named list. CardNumber and IpAddress have
			// no registered list, so for them isInRepository is false and the branch for that name
			// decides. A list name with no branch of its own gives 4111.
			if ("Currency".equals(repositoryName)) {
				errorCode = "4117";
			} else if ("Country".equals(repositoryName)) {
				errorCode = "4118";
			} else if ("CardNumber".equals(repositoryName)) {
				// With skipLuhnCheck true, errorCode stays null, so a card number that passes the
				// length and digit checks is accepted.
				if (!skipLuhnCheck) {
					// Luhn algorithm
					int nSum = 0;
					boolean isSecond = false;
					// Walks the digits from the right and doubles every second one. For
					// "79927398713", the undoubled digits 3, 7, 9, 7, 9 and 7 sum to 42. The
					// doubled digits 1, 8, 3, 2 and 9 become 2, 7, 6, 4 and 9, which sum to 28.
					// The total of 70 is a multiple of 10, so the number passes.
					for (int i = inputString.length() - 1; i >= 0; i--) {
						// Each character parses as a digit because the \d{11,24} pattern of DF2A
						// has already matched.
						int parsed = Integer.parseInt(inputString.substring(i, i + 1));
						if (isSecond) {
							parsed = parsed * 2;
							// For a doubled digit from 10 to 18, (d % 10) + 1 equals d - 9, the
							// sum of its two digits, so 16 becomes 7.
							if (parsed > 9)
								parsed = (parsed % 10) + 1;
						}
						nSum += parsed;
						isSecond = !isSecond;
					}
					// A sum that is not a multiple of 10 gives 4129.
					if (!Boolean.valueOf((nSum % 10) == 0))
						errorCode = "4129";
				}
			} else if ("ImageFormat".equals(repositoryName)) {
				// The exact lookup has already failed. An uppercased retry lets "jpg" through,
				// while "GIF" gives 4130.
				if (isInRepository(inputString.toUpperCase(), repositoryName)) {
					errorCode = null;
				} else
					errorCode = "4130";
			} else if ("IpAddress".equals(repositoryName)) {
				// Starts false, so a value that matches neither literal shape, or that getByName
				// rejects, ends with 4111.
				boolean ipValid = false;
				try {
					// getByName accepts host names as well as address literals and may perform a
					// name lookup for them. Only text shaped like an IPv4 or IPv6 literal is passed
					// to it, so no lookup takes place. Other text, or an UnknownHostException,
					// marks the value invalid.
					if (Pattern.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)", inputString)
							|| Pattern.matches("\\[?[0-9a-fA-F:][^:]*:.*", inputString)) {
						InetAddress.getByName(inputString);
						ipValid = true;
					}
				} catch (UnknownHostException ex) {
					GatewayUtils.logDebug("checkip", inputString + " , " + ex.toString());
				}
				if (ipValid)
					errorCode = null;
				else
					errorCode = "4111";
			} else
				errorCode = "4111";
		}
		return errorCode;
	}

	/**
	 * Builds a rule entry whose index 0 is the tag and index 1 the enforcement letter. It is also
	 * used for the two-tag groups in requiredFieldsByTransaction, where both slots are tags.
	 */
	public static String[] fieldPair(String fieldTag, String enforcement) {
		return new String[] { fieldTag, enforcement };
	}

	/**
	 * Builds a definition array in the slot order that validateFields reads. All values stay
	 * strings, and numeric bounds are parsed on each check, so a malformed bound shows up only at
	 * validation time.
	 */
	public static String[] fieldDefinition(String type, String min, String max, String flag1, String pattern, String repo) {
		return new String[] { type, min, max, flag1, pattern, repo };
	}

	/**
	 * DF39 holds the code, DF48 holds the request type when it is known, and DF5C holds "Error
	 * Field: " followed by the tag when one is given. A new HashMap is built each time, which is
	 * why validateFields can cast the result.
	 */
	public static Map<String, String> buildErrorResult(String code, String allowedFields, String originRequestType) {
		HashMap<String, String> retVal = new HashMap<String, String>();
		if (originRequestType != null)
			retVal.put("DF48", originRequestType);
		retVal.put("DF39", code);
		if (allowedFields != null)
			retVal.put("DF5C", "Error Field: " + allowedFields);
		return retVal;
	}

	/**
	 * True when none of DF7B, DF7C and DFCA is present, or when the given tag is present. For
	 * example, DF7B "PNG" sent without DF51 returns false for DF51.
	 */
	public static boolean shouldCheckField(Map<String, String> requestData, String tag) {
		String imageFormat = requestData.get("DF7B");
		String imageInfo = requestData.get("DF7C");
		String auxImageInfo = requestData.get("DFCA");
		String surefireValue = requestData.get(tag);
		return ((imageFormat == null && imageInfo == null && auxImageInfo == null) || surefireValue != null);
	}

	/**
	 * True when both tags are present or both are absent. Presence means a non-null value, so a
	 * key mapped to null counts as absent.
	 */
	public static boolean isPairConsistent(Map<String, String> requestData, String tag1, String tag2) {
		String one = requestData.get(tag1);
		String two = requestData.get(tag2);
		if (one != null && two == null)
			return false;
		else if (one == null && two != null)
			return false;
		return true;
	}

	/**
	 * Builds the per-type rule lists as a chain. Each stage passes the previous stage's list, the
	 * type and fieldRulesByTransaction to CollectionHelper.putAndCreateList, then appends pairs to
	 * the list it returns. Order matters because each call takes the list produced by the stage
	 * before it.
	 */
	public static void initTransactionRules() {
		List<String[]> result = new ArrayList<String[]>();

		// The starting list, handed to the first stage for CreditSale.
		List<String[]> baseList = new ArrayList<String[]>();
		baseList.add(FieldValidator.fieldPair("DF48", "M"));
		baseList.add(FieldValidator.fieldPair("DF2F", "O"));
		baseList.add(FieldValidator.fieldPair("DF30", "O"));
		baseList.add(FieldValidator.fieldPair("DF24", "M"));
		baseList.add(FieldValidator.fieldPair("DF2B", "C"));
		baseList.add(FieldValidator.fieldPair("DF2A", "C"));
		baseList.add(FieldValidator.fieldPair("DF50", "O"));
		baseList.add(FieldValidator.fieldPair("DF33", "O"));
		baseList.add(FieldValidator.fieldPair("DF13", "O"));
		baseList.add(FieldValidator.fieldPair("DF35", "O"));
		baseList.add(FieldValidator.fieldPair("DF4C", "O"));
		baseList.add(FieldValidator.fieldPair("DF7C", "O"));
		baseList.add(FieldValidator.fieldPair("DF55", "O"));
		baseList.add(FieldValidator.fieldPair("DF56", "O"));
		baseList.add(FieldValidator.fieldPair("DF57", "O"));
		baseList.add(FieldValidator.fieldPair("DF58", "O"));
		baseList.add(FieldValidator.fieldPair("DF59", "O"));
		baseList.add(FieldValidator.fieldPair("DF5A", "O"));
		baseList.add(FieldValidator.fieldPair("DF3F", "C"));
		baseList.add(FieldValidator.fieldPair("DF49", "O"));
		baseList.add(FieldValidator.fieldPair("DF4B", "O"));
		baseList.add(FieldValidator.fieldPair("DF36", "O"));
		baseList.add(FieldValidator.fieldPair("DFF1", "O"));
		baseList.add(FieldValidator.fieldPair("DF20", "C"));
		baseList.add(FieldValidator.fieldPair("DF4D", "O"));
		baseList.add(FieldValidator.fieldPair("DFA8", "O"));
		baseList.add(FieldValidator.fieldPair("DF53", "O"));
		baseList.add(FieldValidator.fieldPair("DF54", "O"));
		baseList.add(FieldValidator.fieldPair("DF7B", "O"));
		baseList.add(FieldValidator.fieldPair("DFCC", "O"));
		baseList.add(FieldValidator.fieldPair("DF52", "O"));
		baseList.add(FieldValidator.fieldPair("DF23", "C"));
		baseList.add(FieldValidator.fieldPair("DF4E", "O"));
		baseList.add(FieldValidator.fieldPair("DF4F", "O"));
		baseList.add(FieldValidator.fieldPair("DF28", "O"));
		baseList.add(FieldValidator.fieldPair("DF31", "O"));
		baseList.add(FieldValidator.fieldPair("DFD6", "O"));
		baseList.add(FieldValidator.fieldPair("DF51", "O"));
		baseList.add(FieldValidator.fieldPair("DF34", "O"));
		baseList.add(FieldValidator.fieldPair("DFA7", "O"));
		baseList.add(FieldValidator.fieldPair("DF87", "O"));
		baseList.add(FieldValidator.fieldPair("DF88", "O"));
		baseList.add(FieldValidator.fieldPair("DF27", "O"));
		baseList.add(FieldValidator.fieldPair("DF4A", "O"));
		baseList.add(FieldValidator.fieldPair("DF26", "O"));
		baseList.add(FieldValidator.fieldPair("DFE5", "O"));
		baseList.add(FieldValidator.fieldPair("DF2D", "O"));
		baseList.add(FieldValidator.fieldPair("DF29", "O"));
		baseList.add(FieldValidator.fieldPair("DF32", "O"));

		List<String[]> creditSaleRules = CollectionHelper.putAndCreateList(RequestType.CreditSale, fieldRulesByTransaction, baseList);
		// If one list holds a tag more than once, each entry is checked in turn, so an "M" entry
		// makes the tag mandatory whatever the other entries say.
		creditSaleRules.add(FieldValidator.fieldPair("DF48", "M"));
		creditSaleRules.add(FieldValidator.fieldPair("DF3C", "C"));
		creditSaleRules.add(FieldValidator.fieldPair("DF42", "C"));
		creditSaleRules.add(FieldValidator.fieldPair("DF13", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF28", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF2D", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF36", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF55", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF56", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF57", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF58", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF59", "O"));
		creditSaleRules.add(FieldValidator.fieldPair("DF5A", "O"));

		List<String[]> creditVoidRule = CollectionHelper.putAndCreateList(RequestType.CreditVoid, fieldRulesByTransaction, creditSaleRules);
		creditVoidRule.add(FieldValidator.fieldPair("DF48", "M"));
		creditVoidRule.add(FieldValidator.fieldPair("DF24", "M"));
		creditVoidRule.add(FieldValidator.fieldPair("DFA7", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF26", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF27", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF49", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF87", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF4A", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF4B", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF88", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF4C", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF13", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF29", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF28", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF2D", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF36", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF4D", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF4E", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF4F", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF32", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF2F", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF30", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF33", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF34", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF35", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF31", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF52", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF53", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF54", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF55", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF56", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF57", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF58", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF59", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DF5A", "O"));
		creditVoidRule.add(FieldValidator.fieldPair("DFA8", "O"));

		// CashSale adds DFD0, DFD3, DF10 and DF5F as mandatory. Its DF24 is checked with the
		// per-call definition that allows zero.
		List<String[]> cashSaleRule = CollectionHelper.putAndCreateList(RequestType.CashSale, fieldRulesByTransaction, creditVoidRule);
		cashSaleRule.add(FieldValidator.fieldPair("DF48", "M"));
		cashSaleRule.add(FieldValidator.fieldPair("DF24", "M"));
		cashSaleRule.add(FieldValidator.fieldPair("DFD0", "M"));
		cashSaleRule.add(FieldValidator.fieldPair("DFD3", "M"));
		cashSaleRule.add(FieldValidator.fieldPair("DF10", "M"));
		cashSaleRule.add(FieldValidator.fieldPair("DF5F", "M"));
		cashSaleRule.add(FieldValidator.fieldPair("DFA7", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF26", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF27", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF49", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF87", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF4A", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF4B", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF88", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF4C", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF13", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF29", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF28", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF2D", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF36", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF4D", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF4E", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF4F", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF32", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF2F", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF30", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF33", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF34", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF35", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF31", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF52", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF53", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF54", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF55", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF56", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF57", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF58", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF59", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF5A", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DFA8", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF3A", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF2B", "C"));
		cashSaleRule.add(FieldValidator.fieldPair("DF5E", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF2A", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF50", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF79", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DFD2", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF6D", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF75", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DFD4", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF74", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DFD6", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF7B", "O"));
		cashSaleRule.add(FieldValidator.fieldPair("DF51", "O"));

		List<String[]> recordTransactionRule = CollectionHelper.putAndCreateList(RequestType.RecordTransaction, fieldRulesByTransaction, cashSaleRule);
		recordTransactionRule.add(FieldValidator.fieldPair("DF48", "M"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF24", "M"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF4C", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF13", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF28", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF2D", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF36", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF4D", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF4E", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF4F", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF32", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF2F", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF30", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF33", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF34", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF35", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF31", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF2A", "C"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF50", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF2B", "C"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF3F", "C"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF20", "C"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF23", "C"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF52", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF53", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF54", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF55", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF56", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF57", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF58", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF59", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DF5A", "O"));
		recordTransactionRule.add(FieldValidator.fieldPair("DFA8", "O"));

		// CreditRefund lists DF24 as optional here, and its required groups are the same list as
		// CreditSale's.
		List<String[]> creditRefundRule = CollectionHelper.putAndCreateList(RequestType.CreditRefund, fieldRulesByTransaction, recordTransactionRule);
		creditRefundRule.add(FieldValidator.fieldPair("DF48", "M"));
		creditRefundRule.add(FieldValidator.fieldPair("DF24", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF4C", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF3C", "C"));
		creditRefundRule.add(FieldValidator.fieldPair("DF42", "C"));
		creditRefundRule.add(FieldValidator.fieldPair("DF13", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF28", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF2D", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF36", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF52", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF53", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF54", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF55", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF56", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF57", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF58", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF59", "O"));
		creditRefundRule.add(FieldValidator.fieldPair("DF5A", "O"));

		List<String[]> creditRefundAgainstRule = CollectionHelper.putAndCreateList(RequestType.CreditRefundAgainstTransaction, fieldRulesByTransaction,
				creditRefundRule);
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF48", "M"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF24", "M"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF4C", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF13", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF28", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF2D", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF36", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF4D", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF4E", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF4F", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF32", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF2F", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF30", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF33", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF34", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF35", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF31", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF52", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF53", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF54", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF55", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF56", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF57", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF58", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF59", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DF5A", "O"));
		creditRefundAgainstRule.add(FieldValidator.fieldPair("DFA8", "O"));

		List<String[]> cashRefundRule = CollectionHelper.putAndCreateList(RequestType.CashRefund, fieldRulesByTransaction, creditRefundAgainstRule);
		cashRefundRule.add(FieldValidator.fieldPair("DF48", "M"));
		cashRefundRule.add(FieldValidator.fieldPair("DF24", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF4C", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF13", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF28", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF42", "C"));
		cashRefundRule.add(FieldValidator.fieldPair("DF3C", "C"));
		cashRefundRule.add(FieldValidator.fieldPair("DF36", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF52", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF53", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF54", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF55", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF56", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF57", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF58", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF59", "O"));
		cashRefundRule.add(FieldValidator.fieldPair("DF5A", "O"));

		// CashRefundAgainstTransaction takes its required groups from notListsAllow (DF3C or
		// DF42), while these rules mark DF3C and DF13 as conditional.
		List<String[]> cashRefundAgainstRule = CollectionHelper.putAndCreateList(RequestType.CashRefundAgainstTransaction, fieldRulesByTransaction, cashRefundRule);
		cashRefundAgainstRule.add(FieldValidator.fieldPair("DF48", "M"));
		cashRefundAgainstRule.add(FieldValidator.fieldPair("DF3C", "C"));
		cashRefundAgainstRule.add(FieldValidator.fieldPair("DF13", "C"));

		List<String[]> getTransactionDetailsRule = CollectionHelper.putAndCreateList(RequestType.GetTransactionDetails, fieldRulesByTransaction, cashRefundAgainstRule);
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF48", "M"));
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF69", "O"));
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF77", "O"));
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF6A", "C"));
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF6B", "C"));
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF6C", "O"));
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF6D", "O"));
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF2E", "O"));
		getTransactionDetailsRule.add(FieldValidator.fieldPair("DF5E", "O"));

		List<String[]> getTransactionRule = CollectionHelper.putAndCreateList(RequestType.GetTransactions, fieldRulesByTransaction, getTransactionDetailsRule);
		getTransactionRule.add(FieldValidator.fieldPair("DF48", "M"));
		getTransactionRule.add(FieldValidator.fieldPair("DF3C", "C"));
		getTransactionRule.add(FieldValidator.fieldPair("DF70", "C"));
		getTransactionRule.add(FieldValidator.fieldPair("DF4D", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF4E", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF4F", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF32", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF2F", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF30", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF33", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF34", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF35", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF31", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF36", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF28", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF2D", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DFD5", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF53", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF54", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF55", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF56", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF57", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF58", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF59", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF5A", "O"));
		getTransactionRule.add(FieldValidator.fieldPair("DF50", "O"));

		List<String[]> updateTransactionRule = CollectionHelper.putAndCreateList(RequestType.UpdateTransaction, fieldRulesByTransaction, getTransactionRule);
		updateTransactionRule.add(FieldValidator.fieldPair("DF48", "M"));
		updateTransactionRule.add(FieldValidator.fieldPair("DF3C", "C"));
		updateTransactionRule.add(FieldValidator.fieldPair("DF13", "C"));
		updateTransactionRule.add(FieldValidator.fieldPair("DF44", "O"));
		updateTransactionRule.add(FieldValidator.fieldPair("DF37", "O"));
		updateTransactionRule.add(FieldValidator.fieldPair("DF36", "O"));

		List<String[]> emailReceiptRule = CollectionHelper.putAndCreateList(RequestType.EmailReceipt, fieldRulesByTransaction, updateTransactionRule);
		emailReceiptRule.add(FieldValidator.fieldPair("DF48", "M"));
		// DFB7 is mandatory for EmailReceipt and must be two hex characters.
		emailReceiptRule.add(FieldValidator.fieldPair("DFB7", "M"));
		emailReceiptRule.add(FieldValidator.fieldPair("DF6B", "O"));
		emailReceiptRule.add(FieldValidator.fieldPair("DF6C", "O"));
		emailReceiptRule.add(FieldValidator.fieldPair("DF36", "O"));

		List<String[]> emailHistoryRule = CollectionHelper.putAndCreateList(RequestType.EmailHistory, fieldRulesByTransaction, emailReceiptRule);
		emailHistoryRule.add(FieldValidator.fieldPair("DF48", "M"));
		emailHistoryRule.add(FieldValidator.fieldPair("DF3C", "C"));
		emailHistoryRule.add(FieldValidator.fieldPair("DF70", "C"));
		// DF51 is mandatory here and is checked against the Base64 pattern only, with no length
		// bounds.
		emailHistoryRule.add(FieldValidator.fieldPair("DF51", "M"));
		emailHistoryRule.add(FieldValidator.fieldPair("DF7B", "O"));
		emailHistoryRule.add(FieldValidator.fieldPair("DF7C", "O"));

		List<String[]> uploadSignatureImageRule = CollectionHelper.putAndCreateList(RequestType.UploadSignatureImage, fieldRulesByTransaction, emailHistoryRule);
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF48", "M"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF3C", "C"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF70", "C"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF67", "O"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF7B", "O"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF89", "O"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF7D", "O"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF68", "O"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF7E", "O"));
		// DF7F is mandatory here and is checked as an amount with inclusive bounds.
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF7F", "M"));
		uploadSignatureImageRule.add(FieldValidator.fieldPair("DF66", "O"));

		List<String[]> uploadProductInfoRule = CollectionHelper.putAndCreateList(RequestType.UploadProductInfo, fieldRulesByTransaction, uploadSignatureImageRule);
		uploadProductInfoRule.add(FieldValidator.fieldPair("DF48", "M"));
		// Here DF3C is mandatory in its own right, not only as one alternative in the required
		// groups.
		uploadProductInfoRule.add(FieldValidator.fieldPair("DF3C", "M"));
		uploadProductInfoRule.add(FieldValidator.fieldPair("DFC7", "M"));
		uploadProductInfoRule.add(FieldValidator.fieldPair("DF7B", "O"));
		uploadProductInfoRule.add(FieldValidator.fieldPair("DFCA", "O"));

		List<String[]> uploadAuxSignatureRule = CollectionHelper.putAndCreateList(RequestType.UploadAuxSignatureImage, fieldRulesByTransaction, uploadProductInfoRule);
		uploadAuxSignatureRule.add(FieldValidator.fieldPair("DF48", "M"));
		// DF20 and DF23 are both mandatory for this type.
		uploadAuxSignatureRule.add(FieldValidator.fieldPair("DF20", "M"));
		uploadAuxSignatureRule.add(FieldValidator.fieldPair("DF23", "M"));

		List<String[]> getCardInfoRule = CollectionHelper.putAndCreateList(RequestType.GetCardInfo, fieldRulesByTransaction, uploadAuxSignatureRule);
		getCardInfoRule.add(FieldValidator.fieldPair("DF48", "M"));
		getCardInfoRule.add(FieldValidator.fieldPair("DF70", "C"));
		getCardInfoRule.add(FieldValidator.fieldPair("DF13", "C"));

		List<String[]> getOfflineTransDetailRule = CollectionHelper.putAndCreateList(RequestType.GetOfflineTransactionDetails, fieldRulesByTransaction, getCardInfoRule);
		getOfflineTransDetailRule.add(FieldValidator.fieldPair("DF48", "M"));
		getOfflineTransDetailRule.add(FieldValidator.fieldPair("DF70", "C"));
		getOfflineTransDetailRule.add(FieldValidator.fieldPair("DF13", "C"));

		List<String[]> cancelOfflineTransRule = CollectionHelper.putAndCreateList(RequestType.CancelOfflineTransaction, fieldRulesByTransaction, getOfflineTransDetailRule);
		cancelOfflineTransRule.add(FieldValidator.fieldPair("DF48", "M"));

		List<String[]> getOfflineTransRule = CollectionHelper.putAndCreateList(RequestType.GetOfflineTransactions, fieldRulesByTransaction, cancelOfflineTransRule);
		getOfflineTransRule.add(FieldValidator.fieldPair("DF48", "M"));
		getOfflineTransRule.add(FieldValidator.fieldPair("DF70", "M"));

		List<String[]> uploadOfflineTransRule = CollectionHelper.putAndCreateList(RequestType.UploadOfflineTransaction, fieldRulesByTransaction, getOfflineTransRule);
		uploadOfflineTransRule.add(FieldValidator.fieldPair("DF48", "M"));
		uploadOfflineTransRule.add(FieldValidator.fieldPair("DF11", "M"));
		uploadOfflineTransRule.add(FieldValidator.fieldPair("DF12", "M"));
		// DF65 joins DF11 and DF12 as mandatory. The cross-field check at enum position 21
		// compares DF12 with DF65.
		uploadOfflineTransRule.add(FieldValidator.fieldPair("DF65", "M"));

		List<String[]> changePasswordRule = CollectionHelper.putAndCreateList(RequestType.ChangePassword, fieldRulesByTransaction, uploadOfflineTransRule);
		changePasswordRule.add(FieldValidator.fieldPair("DF48", "M"));
		changePasswordRule.add(FieldValidator.fieldPair("DF11", "M"));

		List<String[]> forgotPasswordRule = CollectionHelper.putAndCreateList(RequestType.ForgotPassword, fieldRulesByTransaction, changePasswordRule);
		forgotPasswordRule.add(FieldValidator.fieldPair("DF48", "M"));
		forgotPasswordRule.add(FieldValidator.fieldPair("DF8B", "O"));
		forgotPasswordRule.add(FieldValidator.fieldPair("DF8C", "O"));
		forgotPasswordRule.add(FieldValidator.fieldPair("DF8D", "O"));
		forgotPasswordRule.add(FieldValidator.fieldPair("DF8E", "O"));
		forgotPasswordRule.add(FieldValidator.fieldPair("DFB8", "O"));
		forgotPasswordRule.add(FieldValidator.fieldPair("DFA5", "O"));
		forgotPasswordRule.add(FieldValidator.fieldPair("DFD7", "O"));
		forgotPasswordRule.add(FieldValidator.fieldPair("DF40", "O"));

		List<String[]> updateMerchantInfoRule = CollectionHelper.putAndCreateList(RequestType.UpdateMerchantInfo, fieldRulesByTransaction, forgotPasswordRule);
		updateMerchantInfoRule.add(FieldValidator.fieldPair("DF48", "M"));
		updateMerchantInfoRule.add(FieldValidator.fieldPair("DF65", "O"));
		updateMerchantInfoRule.add(FieldValidator.fieldPair("DFAB", "O"));
		updateMerchantInfoRule.add(FieldValidator.fieldPair("DFAC", "O"));
		updateMerchantInfoRule.add(FieldValidator.fieldPair("DFAD", "O"));
		updateMerchantInfoRule.add(FieldValidator.fieldPair("DFAE", "O"));
		updateMerchantInfoRule.add(FieldValidator.fieldPair("DF36", "O"));
		updateMerchantInfoRule.add(FieldValidator.fieldPair("DFCB", "O"));

		List<String[]> firstLoginSetupRequestRule = CollectionHelper.putAndCreateList(RequestType.FirstLoginSetup, fieldRulesByTransaction, updateMerchantInfoRule);
		firstLoginSetupRequestRule.add(FieldValidator.fieldPair("DF48", "M"));

		List<String[]> getMerchantInfoRequestRule = CollectionHelper.putAndCreateList(RequestType.GetMerchantInfo, fieldRulesByTransaction, firstLoginSetupRequestRule);
		getMerchantInfoRequestRule.add(FieldValidator.fieldPair("DF48", "M"));
		
		List<String[]> getQuestionsRequestRule = CollectionHelper.putAndCreateList(RequestType.GetSecurityQuestions, fieldRulesByTransaction, getMerchantInfoRequestRule);
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DF48", "M"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DFB9", "O"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DFBA", "O"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DFBC", "O"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DFBE", "O"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DFC0", "O"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DF31", "O"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DFC1", "O"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DF23", "O"));
		getQuestionsRequestRule.add(FieldValidator.fieldPair("DFC3", "O"));
		
		// SystemInfo is registered with the very list object built for GetSecurityQuestions, not a
		// list of its own, so both types share one rule set.
		fieldRulesByTransaction.put(RequestType.SystemInfo.toString(), getQuestionsRequestRule);
	}

	/**
	 * Looks up the named list. A name with no list is written to standard error and counts as not
	 * found. Matching uses List.indexOf, so it is exact, case-sensitive and linear in the list
	 * length.
	 */
	public static boolean isInRepository(String value, String name) {
		List<String> repo = FieldValidator.allowedValueRepositories.get(name);
		if (repo == null)
			System.err.println("Repository is missing");
		return (repo != null && repo.indexOf(value) >= 0);
	}

}
