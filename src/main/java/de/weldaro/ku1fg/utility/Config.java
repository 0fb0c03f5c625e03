/*
 * Holds app-wide constants: a log tag and debug switch, asset names of bundled certificates, and
 * base request URLs for a WFS map server and a token registration endpoint. Most of the query URLs
 * stop partway through a CQL filter expression. Callers must append the value and any closing
 * quote or parentheses before sending.
 */
package de.weldaro.ku1fg.utility;

public class Config {

    public static final String TAG = "Biowetter";
    /**
     * Other classes copy this into their own field when they are created, so changing it later
     * does not affect objects that already exist.
     */
    public static boolean LOGLEVEL = false;

    /**
     * Asset file names opened through the app's AssetManager; RegisterToken loads the first one as
     * the only trusted certificate for registration requests.
     */
    public static String KUNDEN_CERTIFIKAT = "kundendwdde.crt";
    public static String MAPS_CERTIFIKAT = "mapsdwdde.crt";

    /**
     * Returns at most six warning features as JSON with the listed properties. The caller appends
     * a warn cell id and the closing single quote to complete the filter.
     */
    public static String URL_WARN_GEOSERVER =
        "https://maps.weldaro.de/geoserver/dwd/ows?" +
            "service=WFS" +
            "&version=2.0" +
            "&request=GetFeature" +
            "&typeName=dwd:Warnungen_Landkreise" +
            "&maxFeatures=6" +
            "&outputFormat=application%2Fjson" +
            "&propertyName=HEADLINE" +
            ",DESCRIPTION" +
            ",INSTRUCTION" +
            ",ONSET" +
            ",EXPIRES" +
            ",EFFECTIVE" +
            ",SENDERNAME" +
            ",EC_II" +
            ",GC_WARNCELLID" +
            ",STATUS" +
            ",MSGTYPE" +
            ",PROCESSTIME" +
            ",CONTACT" +
            ",EVENT" +
            "&cql_filter=EC_II=247%20and%20GC_WARNCELLID='";

    public static String URL_PROOF_GEOSERVER = "https://maps.weldaro.de/geoserver/web";

    /**
     * Finds the district whose geometry contains a point, so the caller must append the
     * coordinates and close both parentheses.
     */
    public static String URL_LK_GEOSERVER =
        "https://maps.weldaro.de/geoserver/dwd/ows?" +
            "service=WFS" +
            "&version=1.0.0" +
            "&request=GetFeature" +
            "&typeName=dwd:Warngebiete_Kreise" +
            "&outputFormat=application%2Fjson" +
            "&propertyName=NAME,WARNCELLID" +
            "&cql_filter=CONTAINS(THE_GEOM,%20POINT(";

    /**
     * At most one feature comes back, carrying only LAENGE and BREITE for the postcode appended
     * after the equals sign.
     */
    public static String URL_PLZ_GEOSERVER =
        "https://maps.weldaro.de/geoserver/dwd/ows?" +
            "service=WFS" +
            "&version=1.0.0" +
            "&request=GetFeature" +
            "&typeName=dwd:Postleitzahlen" +
            "&maxFeatures=1" +
            "&propertyName=LAENGE,BREITE" +
            "&outputFormat=application%2Fjson" +
            "&cql_filter=PLZ=";

    /**
     * Unlike the point query this matches on the exact NAME text, which the caller appends
     * followed by a closing quote.
     */
    public static String URL_LK_WITH_CITY_GEOSERVER =
        "https://maps.weldaro.de/geoserver/dwd/ows?" +
            "service=WFS" +
            "&version=1.0.0" +
            "&request=GetFeature" +
            "&typeName=dwd:Warngebiete_Kreise" +
            "&outputFormat=application%2Fjson" +
            "&propertyName=NAME,WARNCELLID" +
            "&cql_filter=NAME='";

    public static String URL_LK_WITH_WARNCELLID_GEOSERVER =
        "https://maps.weldaro.de/geoserver/dwd/ows?" +
            "service=WFS" +
            "&version=1.0.0" +
            "&request=GetFeature" +
            "&typeName=dwd:Warngebiete_Kreise" +
            "&outputFormat=application%2Fjson" +
            "&propertyName=NAME,WARNCELLID" +
            "&cql_filter=WARNCELLID='";


    /**
     * RegisterToken.register POSTs the form field deviceToken to this address.
     */
    public static String URL_REG_TOKEN = "https://kunden.weldaro.de/RegisterToken/registerGoogle.jsp";


}
