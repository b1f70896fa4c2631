/*
 * Identifies a card reader's firmware bundle by comparing ten major and minor version fields from
 * a configuration map against an embedded JSON table of known production bundles. findKnownVersion
 * parses that table on each call and walks every top-level group that lists the given reader
 * model. For each bundle it compares fixed-offset slices of the five part names (USER, CTRL, INIT,
 * USCFG, DBCFG) with the config values. A bundle matching all five parts is returned at once;
 * failing that, the first bundle matching USER, CTRL and USCFG is returned; failing that, a
 * version string composed from the config values is returned with matched false. Results come back
 * in the immutable VersionMatch holder, and nothing is kept between calls.
 */
package app.device;

import app.roam.types.ReaderModel;
import app.money.imaging.Logger;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static members, so no instance is needed to use it.
 */
public final class FirmwareMatcher {

    /**
     * The model is matched by its toString() value against the second-level keys of the table, so
     * that text must equal a name such as RP450c exactly. A model absent from every group yields
     * no candidates and falls through to the unmatched result. Each config value is compared only
     * on its first four (major) or two (minor) characters, so a shorter value can never match and
     * extra trailing characters are ignored.
     */
    public static VersionMatch findKnownVersion(ReaderModel model, Map<String, String> config) {
        // There are ten fields, a major and a minor for each of the five parts, all needed by the
        // comparisons and by the composed string at the end.
        String majorUser = config.get("FirmwareVersionMajorUser");
        String minorUser = config.get("FirmwareVersionMinorUser");
        String majorControl = config.get("FirmwareVersionMajorControl");
        String minorControl = config.get("FirmwareVersionMinorControl");
        String majorInit = config.get("FirmwareVersionMajorInit");
        String minorInit = config.get("FirmwareVersionMinorInit");
        String majorUserCfg = config.get("FirmwareVersionMajorUserCfg");
        String minorUserCfg = config.get("FirmwareVersionMinorUserCfg");
        String majorDebugCfg = config.get("FirmwareVersionMajorDebugCfg");
        String minorDebugCfg = config.get("FirmwareVersionMinorDebugCfg");
        // First version whose USER, CTRL and USCFG parts match; used when no full match is found
        String fallbackKey = null;
        try {
            // The table is parsed from the string constant on every call, and any parse or lookup
            // failure jumps to the catch below. Under the root object each key names a group, each
            // group maps model names to bundles, and each bundle maps a version key to the five
            // part names.
            JSONObject allKnown = new JSONObject(KNOWN_PRODUCTION_VERSIONS).getJSONObject("AllKnownProductionVersions");
            // Every group is visited, not just the first that lists the model. RP450c appears
            // under RoamGeneric, Payline and Vantiv, and MOBY3000 under RoamGeneric and RingUp, so
            // bundles from all of those groups compete. The order keys() yields decides which
            // candidate becomes the fallback.
            Iterator<String> primaryItr = allKnown.keys();
            while (primaryItr.hasNext()) {
                JSONObject secondary = allKnown.getJSONObject(primaryItr.next());
                // opt gives null when the group has no entry for this model, so such groups are
                // skipped without throwing.
                if (secondary.opt(model.toString()) != null) {
                    secondary = secondary.getJSONObject(model.toString());
                    Iterator<String> versionItr = secondary.keys();
                    while (versionItr.hasNext()) {
                        String versionKey = versionItr.next();
                        // getJSONObject throws if the entry is not an object, and that would end
                        // the whole search through the catch below.
                        JSONObject versionSubkeys = secondary.getJSONObject(versionKey);
                        // Major and minor numbers sit at fixed offsets inside each firmware name
                        String fwUser = versionSubkeys.getString("USER");
                        // For USER MPOSA-H0S2-USER_0001-F-023_0008-0100-25_2017-05-30, characters
                        // 27 to 30 are 0008 and characters 37 to 38 are 25, so config values 0008
                        // and 25 pass. regionMatches returns false when a region runs past the end
                        // of either string, so a part name too short for the offsets, or a config
                        // value shorter than the compared length, fails the test.
                        if (fwUser.regionMatches(27, majorUser, 0, 4) && fwUser.regionMatches(37, minorUser, 0, 2)) {
                            String fwCTRL = versionSubkeys.getString("CTRL");
                            // CTRL names have the same layout as USER, with a four-letter tag in
                            // the same place, so the same offsets apply.
                            // MPOSA-H2S2-CTRL_0001-F-122_040A-0101-03_2017-06-12 yields 040A and
                            // 03. Names with underscores in place of the first hyphens keep the
                            // same length, and so the same positions.
                            if (fwCTRL.regionMatches(27, majorControl, 0, 4) && fwCTRL.regionMatches(37, minorControl, 0, 2)) {
                                String fwUS = versionSubkeys.getString("USCFG");
                                // USCFG has a five-letter tag, which shifts the fields one
                                // character right, and a single hyphen follows its major, so the
                                // minor starts five characters later.
                                // MPOSA-H2S2-USCFG_0002-P-004_0001-12_2017-06-16 yields 0001 at 28
                                // and 12 at 33.
                                if (fwUS.regionMatches(28, majorUserCfg, 0, 4) && fwUS.regionMatches(33, minorUserCfg, 0, 2)) {
                                    String fwIN = versionSubkeys.getString("INIT");
                                    String fwDB = versionSubkeys.getString("DBCFG");
                                    // INIT keeps the four-letter tag but uses the short layout,
                                    // giving offsets 27 and 32:
                                    // MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10 yields 0000
                                    // and 00. DBCFG uses the USCFG offsets 28 and 33. Both names
                                    // are fetched before this test, so a bundle lacking either key
                                    // throws even when USER, CTRL and USCFG matched.
                                    if (fwIN.regionMatches(27, majorInit, 0, 4) && fwIN.regionMatches(32, minorInit, 0, 2) &&
                                            fwDB.regionMatches(28, majorDebugCfg, 0, 4) && fwDB.regionMatches(33, minorDebugCfg, 0, 2)) {
                                        // A bundle matching all five parts returns at once, so
                                        // later bundles and groups are not examined and any
                                        // fallback already noted is dropped.
                                        return new VersionMatch(true, versionKey);
                                    } else if (fallbackKey == null) {
                                        // Only the first partial match is kept; a later bundle
                                        // that also matches USER, CTRL and USCFG leaves
                                        // fallbackKey unchanged. A bundle whose INIT or DBCFG name
                                        // is shorter than the compared range can only ever reach
                                        // this branch.
                                        fallbackKey = versionKey;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown inside the try, such as a JSONException from parsing or a
            // missing key, is passed to Logger.logException with g0 and ends the search early. The
            // code below still runs, returning the fallback found before the failure, if any, or
            // else the unmatched result.
            Logger.logException("g0", e);
        }

        // A partial match is reported with matched true, the same as a full match, so the result
        // alone does not show which kind was found.
        if (fallbackKey != null) {
            return new VersionMatch(true, fallbackKey);
        } else {
            // With no full or partial match, version is rebuilt from the config values as tag,
            // major, dot and minor for each part, joined by underscores in the order USER, CTRL,
            // INIT, USCFG, DBCFG. With the first table entry's values this gives
            // USER0008.25_CTRL040A.03_INIT0000.00_USCFG0001.12_DBCFG0002.03. A null config value
            // is formatted as the text null.
            return new VersionMatch(false, String.format("%1$s%2$s.%3$s_%4$s%5$s.%6$s_%7$s%8$s.%9$s_%10$s%11$s.%12$s_%13$s%14$s.%15$s", "USER", majorUser, minorUser, "CTRL", majorControl, minorControl,
                    "INIT", majorInit, minorInit, "USCFG", majorUserCfg, minorUserCfg, "DBCFG", majorDebugCfg, minorDebugCfg));
        }
    }

    /**
     * Immutable result pair: whether a table bundle was picked, and either that bundle's version
     * key or the string composed from the config values.
     */
    public static final class VersionMatch {
        /**
         * True for a full or partial table match; false when version holds the composed string
         * instead of a table key.
         */
        public final boolean matched;
        public final String version;

        public VersionMatch(boolean matched, String version) {
            this.matched = matched;
            this.version = version;
        }
    }

    /**
     * Known bundles as JSON text, nested as group, then reader model, then version key, then the
     * five part names. The comparisons above read fixed character positions, so any name added
     * here must keep the same field widths before the version numbers; a name laid out differently
     * will fail to match or will compare the wrong characters. Every bundle needs all five keys,
     * because a missing one throws during the search and ends it.
     */
    private static final String KNOWN_PRODUCTION_VERSIONS = "{\"AllKnownProductionVersions\":{\n" +
            "   \"RoamGeneric\":{\n" +
            "      \"RP750x\":{\n" +
            "         \"PROD-757-V07.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-25_2017-05-30\",\n" +
            "            \"CTRL\":\"MPOSA-H2S2-CTRL_0001-F-122_040A-0101-03_2017-06-12\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H2S2-USCFG_0002-P-004_0001-12_2017-06-16\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-03_2017-06-16\"\n" +
            "         },\n" +
            "         \"PROD-757-V05.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H2S2-CTRL_0001-F-122_0408-0101-06_2017-01-16\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H2S2-USCFG_0002-P-004_0001-10_2017-03-30\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0001-P-005_0001-07_2015-02-02\"\n" +
            "         },\n" +
            "         \"PROD-757-V01.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0006-0100-55P_2016-06-23\",\n" +
            "            \"CTRL\":\"MPOSA-H2S2-CTRL_0001-F-122_0407-0101-03P_2016-06-23\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0001-02_2016-05-19\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-06P_2016-06-23\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0001-01P_2016-03-21\"\n" +
            "         },\n" +
            "         \"PROD-757-V20.01.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-68_2018-03-02\",\n" +
            "            \"CTRL\":\"MPOSA-H2S2-CTRL_0001-F-122_040C-0101-05_2017-12-06\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H2S2-USCFG_0001-P-004_0001-14_2018-02-27\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-03_2017-06-16\"\n" +
            "         },\n" +
            "         \"PROD-757-V22.01.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-73_2018-04-19\",\n" +
            "            \"CTRL\":\"MPOSA-H2S2-CTRL_0001-F-122_040C-0101-06_2018-04-08\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H2S2-USCFG_0001-P-004_0001-14_2018-02-27\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-03_2017-06-16\"\n" +
            "         },\n" +
            "         \"PROD-757-V23.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0009-0100-22_2018-10-19\",\n" +
            "            \"CTRL\":\"MPOSA-H2S2-CTRL_0001-F-122_040C-0101-06_2018-04-08\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H2S2-USCFG_0001-P-004_0001-14_2018-02-27\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-03_2017-06-16\"\n" +
            "         }\n" +
            "      },\n" +
            "      \"RP45BT\":{\n" +
            "         \"PROD-45BT-V01.05.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_030A-0101-08_2017-06-05\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-06_2017-04-26\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0102-12_2017-05-03\"\n" +
            "         },\n" +
            "         \"PROD-45BT-V01.02.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_0309-0101-08_2017-01-20\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-04_2017-03-23\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0001-P-005_0001-07_2015-02-02\"\n" +
            "         },\n" +
            "         \"PROD-45BT-V17.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-68_2018-03-02\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_030B-0101-0B_20180131PS\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-07_2018-03-02\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-01_2017-06-05\"\n" +
            "         }\n" +
            "      },\n" +
            "      \"RP450c\":{\n" +
            "         \"PROD-457C-V01.01.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0007-0100-07_2016-08-24\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_0309-0101-09_2017-05-19\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0001-02_2016-05-19\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-03_2017-01-20\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0001-P-005_0001-07_2015-02-02\"\n" +
            "         },\n" +
            "         \"PROD-457C-V05.04.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_030A-0101-08_2017-06-05\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-08_2017-06-05\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-00_2017-06-05\"\n" +
            "         },\n" +
            "         \"PROD-457C-V05.03.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_0309-0101-09_2017-05-19\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-08_2017-04-26\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0001-P-005_0001-07_2015-02-02\"\n" +
            "         },\n" +
            "         \"PROD-457C-V05.02.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_0309-0101-08_2017-05-10\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-08_2017_04_26\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0001-P-005_0001-07_2015-02-02\"\n" +
            "         },\n" +
            "         \"PROD-457C-V20.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-68_2018-03-02\",\n" +
            "            \"CTRL\":\"MPOSA_H5S0_CTRL_0001-F-502_030B-0101-0B_2018-01-31\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-10_2018-03-02\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-03_2017-06-16\"\n" +
            "         },\n" +
            "         \"IMS_PROD-457C-V21.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-73_2018-04-19\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_030B-0101-0B_2018-01-31\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-10_2017-06-19\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-03_2017-06-16\"\n" +
            "         }\n" +
            "      },\n" +
            "      \"MOBY3000\":{\n" +
            "         \"PROD-3000-V02.05.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S3-USER_0001-F-033_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H6S0-CTRL_0001-F-602_0003-0101-04_2017-06-02\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-03_2017-01-20\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0001-08_2017-06-05\"\n" +
            "         },\n" +
            "         \"PROD-3000-V02.03.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S3-USER_0001-F-033_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H6S0-CTRL_0001-F-602_0002-0101-03_2017-02-15\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-03_2017-01-20\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0001-P-005_0001-07_2015-02-02\"\n" +
            "         },\n" +
            "         \"PROD-3000-V15.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S3-USER_0001-F-033_0008-0100-69_2018-03-09\",\n" +
            "            \"CTRL\":\"MPOSA-H6S0-CTRL_0001-F-602_0003-0101-07_2017-10-26\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-04_2017-01-20\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-01_2017-06-05\"\n" +
            "         },\n" +
            "         \"IMS_PROD-3000-V16.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S3-USER_0001-F-033_0008-0100-73_2018-04-19\",\n" +
            "            \"CTRL\":\"MPOSA-H6S0-CTRL_0001-F-602_0003-0101-07_2017-10-26\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-04_2017-01-20\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-01_2017-06-05\"\n" +
            "         }\n" +
            "      },\n" +
            "      \"MOBY5500\":{\n" +
            "         \"PROD-5500-V08.01\":{\n" +
            "            \"USER\":\"MPOSA-H0S0-USER_0001-F-023_0110-0100-38_2020-01-06\",\n" +
            "            \"CTRL\":\"MPOSA-H8S1-CTRL_0001-F-802_0103-0103-03A_2020-03-03\",\n" +
            "            \"INIT\":\"\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0001-P-004_0002-01_2020-05-01\",\n" +
            "            \"DBCFG\":\"\"\n" +
            "         },\n" +
            "         \"PROD-5500-V08.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S0-USER_0001-F-023_0110-0100-36_2020-01-24\",\n" +
            "            \"CTRL\":\"MPOSA-H8S2-CTRL_0001-F-902_0103-0103-03_2019-11-15\",\n" +
            "            \"INIT\":\"\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0001-P-004_0002-01_2020-01-24\",\n" +
            "            \"DBCFG\":\"\"\n" +
            "         },\n" +
            "         \"PROD-5500-V06.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S0-USER_0001-F-023_0110-0100-32_2019-11-15\",\n" +
            "            \"CTRL\":\"MPOSA-H8S0-CTRL_0001-F-802_0103-0103-03_2019-11-01\",\n" +
            "            \"INIT\":\"\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0001-P-004_0002-01_2019-11-15\",\n" +
            "            \"DBCFG\":\"\"\n" +
            "         }\n" +
            "      },\n" +
            "      \"MOBY8500\":{\n" +
            "         \"PROD-8500-V14.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H7S1-USER_0001-F-023_0009-0100-20_2018-09-28\",\n" +
            "            \"CTRL\":\"MPOSA-H7S0-CTRL_0001-F-702_0204-0101-01_2018-09-25\",\n" +
            "            \"INIT\":\"\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0001-P-004_0001-08_2018-10-11\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-03_2017-06-16\"\n" +
            "         },\n" +
            "         \"PROD-8500-V10.01.00\":{\n" +
            "            \"USER\":\"MPOSA-H7S1-USER_0001-F-023_0009-0100-12_2018-07-06\",\n" +
            "            \"CTRL\":\"MPOSA-H7S0-CTRL_0001-F-702_0202-0101-01_2018-06-12\",\n" +
            "            \"INIT\":\"\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0001-P-004_0001-06_2018-06-29\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-03_2017-06-16\"\n" +
            "         }\n" +
            "      }\n" +
            "   },\n" +
            "   \"Payline\":{\n" +
            "      \"RP450c\":{\n" +
            "         \"PROD-PAYLINE-450-V01.00.00\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA_H5S0_CTRL_0001-F-502_0309-0101-08_2017-05-10\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-03_2017-04-06\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0001-01_2016-03-21\"\n" +
            "         }\n" +
            "      }\n" +
            "   },\n" +
            "   \"RingUp\":{\n" +
            "      \"MOBY3000\":{\n" +
            "         \"MOB30_PP(OR)_9108-B-613_0002-0308-01P_170606\":{\n" +
            "            \"USER\":\"MPOSA-H0S3-USER_0001-F-033_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H6S0-CTRL_0001-F-602_0003-0101-04_2017-06-02\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-03_2017-01-20\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0001-08_2017-06-05\"\n" +
            "         }\n" +
            "      }\n" +
            "   },\n" +
            "   \"Vantiv\":{\n" +
            "      \"RP450c\":{\n" +
            "         \"PROD-VANTIV-450-V01.01.00(8803)\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0007-0100-07_2016-08-24\",\n" +
            "            \"CTRL\":\"MPOSA_H5S0_CTRL_0001-F-502_0309-0101-09_2017-05-18\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0001-02_2016-05-19\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-02_2016-08-11\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0001-01P_2016-03-21\"\n" +
            "         },\n" +
            "         \"PROD-VANTIV-450-V00.01.00(8803)\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0007-0100-07_2016-08-24\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_0308-0101-06_2016-08-23\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0001-02_2016-05-19\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-02_2016-08-11\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0001-01P_2016-03-21\"\n" +
            "         },\n" +
            "         \"PROD-457C-V05.04.00(8101)\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_030A-0101-08_2017-06-05\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-08_2017-06-05\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0002-00_2017-06-05\"\n" +
            "         },\n" +
            "         \"PROD-457C-V05.02.00(8101)\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0008-0100-16_2017-02-03\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_0309-0101-08_2017-05-10\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0000-00_2017-01-10\",\n" +
            "            \"USCFG\":\"\",\n" +
            "            \"DBCFG\":\"\"\n" +
            "         },\n" +
            "         \"PROD-VANTIV-450-V01.01.00(8101)\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0007-0100-07_2016-08-24\",\n" +
            "            \"CTRL\":\"MPOSA_H5S0_CTRL_0001-F-502_0309-0101-09_2017-05-18\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0001-02_2016-05-19\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-02_2016-08-11\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0001-01P_2016-03-21\"\n" +
            "         },\n" +
            "         \"PROD-VANTIV-450-V00.01.00(8101)\":{\n" +
            "            \"USER\":\"MPOSA-H0S2-USER_0001-F-023_0007-0100-07_2016-08-24\",\n" +
            "            \"CTRL\":\"MPOSA-H5S0-CTRL_0001-F-502_0308-0101-06_2016-08-23\",\n" +
            "            \"INIT\":\"MPOSA-H0S0-INIT_0001-P-002_0001-02_2016-05-19\",\n" +
            "            \"USCFG\":\"MPOSA-H0S0-USCFG_0002-P-004_0001-02_2016-08-11\",\n" +
            "            \"DBCFG\":\"MPOSA-H0S0-DBCFG_0002-P-005_0001-01P_2016-03-21\"\n" +
            "         }\n" +
            "      }\n" +
            "   }\n" +
            "}}";
}
