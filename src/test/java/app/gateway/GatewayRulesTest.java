/*
 * Tests gateway query strings and request checks. QueryParams builds indexed query strings and
 * parses replies, and FieldValidator answers a request map with an error map or null. The error
 * codes are read from DF39.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Gateway query encoding and request validation. */
public class GatewayRulesTest {

    @Test
    public void queryParamsEncodeIndexedAndSplitMultiValues() {
        QueryParams params = new QueryParams();
        params.put("amt", "1 0");
        params.put("skipped", null);
        params.put("id", "7");
        // The null-valued key is dropped, each key gets the "_2" suffix, the space becomes '+',
        // and the keys keep their insertion order.
        assertEquals("amt_2=1+0&id_2=7", params.toIndexedQueryString(2));

        // The encoded %07 and %08 characters split one value into the indexed keys a_0 and a_1; a
        // plain value keeps its bare key.
        Map<String, String> parsed = QueryParams.parse("a=x%07y%08&b=1");
        assertEquals("x", parsed.get("a_0"));
        assertEquals("y", parsed.get("a_1"));
        assertEquals("1", parsed.get("b"));
        // Even an empty query returns a map, holding 4003 under DF39.
        assertEquals("4003", QueryParams.parse("").get("DF39"));
    }

    @Test
    public void validationNamesTheFirstFailingField() {
        Map<String, String> request = new HashMap<>();
        // An empty request gives 4101; an unknown DF48 name gives 4102.
        assertEquals("4101", FieldValidator.validateFields(request, false, false).get("DF39"));

        request.put("DF48", "NoSuchRequest");
        assertEquals("4102", FieldValidator.validateFields(request, false, false).get("DF39"));

        request.put("DF48", FieldValidator.initiateSessionName);
        request.put("DF11", "merchant");
        // With a known request name and a required field absent, the code is again 4101, and DF5C
        // names that field, here DF12.
        Map<String, String> missing = FieldValidator.validateFields(request, false, false);
        assertEquals("4101", missing.get("DF39"));
        assertEquals("Error Field: DF12", missing.get("DF5C"));

        request.put("DF12", "secret");
        // A complete request yields null, meaning no errors; adding an unexpected field gives
        // 4103.
        assertNull(FieldValidator.validateFields(request, false, false));
        request.put("DF99", "extra");
        assertEquals("4103", FieldValidator.validateFields(request, false, false).get("DF39"));
    }
}
