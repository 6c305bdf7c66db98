/*
 * Supplies fixed test data: two maps of sample PelvizoVehicleManager objects, an empty map for
 * test sign-in info, and an XML reader that turns account entries into Account objects. Each map
 * method builds new objects on every call, so callers may change a result without affecting later
 * calls. The nested parser walks a pull-parser stream from the root element down. It reads each
 * account's type attribute and its username and password child elements, and skips any other
 * element together with its whole subtree.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.util.Xml;

import androidx.collection.ArrayMap;

import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.PelvizoVehicleManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestingUtil {
    /**
     * Returns a new empty map for any input; neither argument is read.
     */
    public static ArrayMap<String, PelvizoUserManager> getTestUserSignInInfo(int environment, Context context) {
        return new ArrayMap<>();
    }

    /**
     * Returns four vehicles: three marked with valid VINs and keyed by their VIN, and one marked
     * invalid that is keyed by its year, brand and model text instead.
     */
    public static ArrayMap<String, PelvizoVehicleManager> getAllTestVehicles() {

        //TODO: add more vehicles as needed
        ArrayMap<String, PelvizoVehicleManager> vehicles = new ArrayMap<>();

        PelvizoVehicleManager vehicle1 = new PelvizoVehicleManager();
        vehicle1.setVIN("1C4RJFAG8EC156649");
        vehicle1.setValidVINVehicle(true);
        vehicle1.setOwnedVehicle(false);
        vehicle1.setBrand(4);
        vehicle1.setBrandDisplay("Jeep");
        vehicle1.setModelDisplay("Grand Cherokee");
        vehicle1.setYear("2014");
        vehicles.put("1C4RJFAG8EC156649", vehicle1);

        PelvizoVehicleManager vehicle2 = new PelvizoVehicleManager();
        vehicle2.setVIN("2C3CDZB94FH700001");
        vehicle2.setValidVINVehicle(true);
        vehicle2.setOwnedVehicle(false);
        vehicle2.setBrand(4);
        vehicle2.setBrandDisplay("Jeep");
        vehicle2.setModelDisplay("Grand Cherokee");
        vehicle2.setYear("2015");
        vehicles.put("2C3CDZB94FH700001", vehicle2);

        PelvizoVehicleManager vehicle3 = new PelvizoVehicleManager();
        vehicle3.setVIN("1C3ADEBZ2DV500059");
        vehicle3.setValidVINVehicle(true);
        vehicle3.setOwnedVehicle(false);
        vehicle3.setBrand(4);
        vehicle3.setBrandDisplay("Jeep");
        vehicle3.setModelDisplay("Grand Cherokee");
        vehicle3.setYear("2013");
        vehicles.put("1C3ADEBZ2DV500059", vehicle3);

        PelvizoVehicleManager vehicle4 = new PelvizoVehicleManager();
        vehicle4.setVIN("000000000000000001");
        vehicle4.setValidVINVehicle(false);
        vehicle4.setOwnedVehicle(false);
        vehicle4.setBrand(6);
        vehicle4.setBrandDisplay("Dodge");
        vehicle4.setModelDisplay("Charger");
        vehicle4.setYear("2016");
        vehicles.put("2016 Dodge Charger", vehicle4);

        return vehicles;
    }

    /**
     * Returns two vehicles marked as not having valid VINs, each keyed by the same text passed to
     * setYMMDisplayname and each given a nickname.
     */
    public static ArrayMap<String, PelvizoVehicleManager> getYMMTestVehicles() {
        ArrayMap<String, PelvizoVehicleManager> vehicles = new ArrayMap<>();

        PelvizoVehicleManager vehicle1 = new PelvizoVehicleManager();
        vehicle1.setVIN("000000000000000001");
        vehicle1.setValidVINVehicle(false);
        vehicle1.setOwnedVehicle(false);
        vehicle1.setBrand(6);
        vehicle1.setBrandDisplay("Dodge");
        vehicle1.setModelDisplay("Charger");
        vehicle1.setYear("2016");
        vehicle1.setVehicleNickname("Your Vehicle");
        vehicle1.setYMMDisplayname("2016 Dodge Charger");
        vehicles.put("2016 Dodge Charger", vehicle1);

        PelvizoVehicleManager vehicle2 = new PelvizoVehicleManager();
        vehicle2.setVIN("000000000000000002");
        vehicle2.setValidVINVehicle(false);
        vehicle2.setOwnedVehicle(false);
        vehicle2.setBrand(5);
        vehicle2.setBrandDisplay("Ram");
        vehicle2.setModelDisplay("1500");
        vehicle2.setYear("2011");
        vehicle2.setVehicleNickname("Nickname");
        vehicle2.setYMMDisplayname("2011 Ram 1500");
        vehicles.put("2011 Ram 1500", vehicle2);

        return vehicles;
    }

    /**
     * Immutable holder for one parsed account; its package-private constructor is what the nested
     * parser uses to create it.
     */
    public static class Account {
        public final String username;
        public final String password;
        /**
         * Holds 1, 2 or 3, as assigned by readAccount from the type attribute.
         */
        public final int environment;

        Account(String username, String password, int environment) {
            this.username = username;
            this.password = password;
            this.environment = environment;
        }
    }

    /**
     * Each read method starts on a START_TAG and returns once the matching END_TAG has been
     * reached, which is what lets each loop stop at the first END_TAG it sees.
     */
    private static final class TestingXmlParser {

        private static final String UAT_ENV = "UAT";
        private static final String PROD_ENV = "PROD";

        private static final String ACCOUNT_TAG = "account";
        private static final String TYPE_TAG = "type";
        private static final String USERNAME_TAG = "username";
        private static final String PASSWORD_TAG = "password";

        /**
         * A null namespace in require() means the namespace is not checked.
         */
        private static final String namespace = null;

        public static List<Account> parseAccounts(InputStream accountsXmlStream)
                throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the stream itself.
                parser.setInput(accountsXmlStream, null);
                // Moves past the prolog to the root element's START_TAG, so readAccounts starts
                // inside the root.
                parser.nextTag();
                return readAccounts(parser);
            } finally {
                accountsXmlStream.close();
            }
        }

        private static List<Account> readAccounts(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            List<Account> accounts = new ArrayList<>();
            // Every child is either read or skipped through to its own END_TAG, so the first
            // END_TAG seen here belongs to the root and ends the loop; text and other events
            // between children are ignored.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (ACCOUNT_TAG.equals(parser.getName())) {
                        accounts.add(readAccount(parser));
                    } else {
                        skip(parser);
                    }
                }
            }
            return accounts;
        }

        private static Account readAccount(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, namespace, ACCOUNT_TAG);
            // Read before the loop, because attributes belong to the START_TAG the parser is on
            // now; null if the attribute is absent.
            String type = parser.getAttributeValue(null, TYPE_TAG);
            String username = null;
            String password = null;
            // A missing username or password element leaves that field null, and a repeated one
            // keeps the last value read.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (USERNAME_TAG.equals(name)) {
                        username = readTag(parser, USERNAME_TAG);
                    } else if (PASSWORD_TAG.equals(name)) {
                        password = readTag(parser, PASSWORD_TAG);
                    } else {
                        skip(parser);
                    }
                }
            }
            // 1 = production, 2 = UAT, 3 = any other environment
            int environment;
            // Matching ignores case, so "prod" gives 1; a missing type is null, fails both tests
            // and gives 3.
            if (PROD_ENV.equalsIgnoreCase(type)) {
                environment = 1;
            } else if (UAT_ENV.equalsIgnoreCase(type)) {
                environment = 2;
            } else {
                environment = 3;
            }
            return new Account(username, password, environment);
        }

        private static String readTag(XmlPullParser parser, String tag)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, namespace, tag);
            String text = readText(parser);
            parser.require(XmlPullParser.END_TAG, namespace, tag);
            return text;
        }

        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            // For <username>bob</username>, next() returns TEXT "bob" and nextTag() moves on to
            // the END_TAG. For <username/>, next() already returns END_TAG, so the result stays
            // empty and the parser is where readTag's second require expects it.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Valid only on a START_TAG; both callers call it only after seeing one.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Depth counts the open elements. For <a><b/></a> starting on a: START b makes 2, END
            // b makes 1, END a makes 0, leaving the parser on a's END_TAG. Text events leave depth
            // unchanged.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }
}
