/*
 * Turns JSON text into a header map or a string list, and adds small string, map and file helpers.
 * getJsonMap and getJsonArray each try Gson, then Jackson, then a hand-written split on double
 * quotes, moving to the next stage whenever a parser throws or checkHeaders or checkHeadersArray
 * rejects its result. The split fallback runs getElementsJsonArray, normalizeJsonString and
 * filterJsonElements in that order, so it yields the quoted tokens as a flat array. An exception
 * that escapes all three stages is logged, and whatever result was built so far is returned.
 */
package com.zalrevex.tools.assistant.tools;

import com.zalrevex.tools.assistant.server.Header;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tools {

    private static final String        LOG_TAG = "ALA.Tools";

    /**
     * Builds a name-to-value map from a JSON array of header objects; parametersInception only
     * prefixes the log lines. When a name repeats, the later header overwrites the earlier one in
     * the map.
     */
    public static Map<String, String> getJsonMap( String parametersInception, String jsonArray) throws IOException {
        Map<String, String> mapHeaders = new HashMap<String, String>();

        Log.logDebug(LOG_TAG, parametersInception + " Json Array received at getJsonMap: " + jsonArray);

        try {
            String         jacksonTag  = "Jackson";
            String         gsonTag     = "Gson";
            String         pureJavaTag = "Pure Java";
            String         decodeTag   = "";

            ObjectMapper   jsonSingleMap               = new ObjectMapper();
            ObjectMapper   objectMapper                = new ObjectMapper();
                           objectMapper.configure       (DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Gson           gsonParser                  = new GsonBuilder().setPrettyPrinting().create();
            List<Header>   listCustomHeaders           = new ArrayList<>();

            try {
                // First instance of Gson.
                listCustomHeaders   = gsonParser.fromJson(jsonArray, new TypeToken<List<Header>>(){}.getType());
                decodeTag           = gsonTag;

                // Gson returns null for null or empty input, so iterating that null list in
                // checkHeaders throws and also sends control on to Jackson.
                checkHeaders        (listCustomHeaders);
            } catch (Exception exceptionGson) {
                // Second instance on Jackson parser
                try{
                    listCustomHeaders   = jsonSingleMap.readValue(jsonArray,  new TypeReference<List<Header>>(){});
                    decodeTag           = jacksonTag;

                    checkHeaders        (listCustomHeaders);
                } catch (Exception exceptionJackson) {
                    // Third Instance on Pure Java
                    String   jsonOnly    = getElementsJsonArray(jsonArray);
                    String   jsonTrim    = normalizeJsonString(jsonOnly);
                    String[] jsonSplit   = jsonTrim.split("\"");

                    jsonSplit = filterJsonElements(jsonSplit);

                    listCustomHeaders = new ArrayList<>();
                    // Reads quoted tokens as key and value pairs. A header is added once both its
                    // "Name" and "Value" are read; other keys, such as "Description", are skipped.
                    String name = null, value = null;
                    // The i + 1 guard drops a trailing unpaired token, as happens when split
                    // discards a final empty value. Name and Value may come in either order,
                    // because both are kept until the pair is complete.
                    for ( int i=0; i + 1 < jsonSplit.length; i = i+2) {                    // "Name":"Content-Type","Value":"application/json","Description":""
                        if (jsonSplit[i].equalsIgnoreCase("Name")) {
                            name = jsonSplit[i + 1];
                        } else if (jsonSplit[i].equalsIgnoreCase("Value")) {
                            value = jsonSplit[i + 1];
                        }
                        if (name != null && value != null) {
                            Header header = new Header(name, value);  // Name and value
                            listCustomHeaders.add(header);
                            name = value = null;
                        }
                    }
                    decodeTag = pureJavaTag;
                    checkHeaders        (listCustomHeaders);
                }
            }

            String headersTrace = "";
            for (Header header : listCustomHeaders) {
                mapHeaders.put(header.getName(), header.getValue());
                headersTrace += "\nheader name: '" + header.getName() + "' header value: '" + header.getValue() + "'\n";
            }

            // Flags text that looks like an array of objects but produced no header, such as [{}],
            // whose fallback split leaves no tokens.
            if (mapHeaders.size() == 0 && jsonArray != null && jsonArray.contains("[") && jsonArray.contains("]") && jsonArray.contains("{") && jsonArray.contains("}")) {
                Log.logError(LOG_TAG, parametersInception + " It could be an error the fact that array of json is empty but json is not empty", null);
            }

            Log.logInfo(LOG_TAG, parametersInception + " Json Array converted: " + headersTrace);
            Log.logInfo(LOG_TAG, "Decoding method for Json Map: " + decodeTag);

        } catch (Exception exception) {
            // Failures from the last stage, including a rejection by checkHeaders, end up here, so
            // the method returns the map filled so far instead of throwing.
            Log.logError(LOG_TAG, "##Web Server - Exception in getJsonMap: " + exception.getMessage(), exception);
        }
        return mapHeaders;
    }

    /**
     * Decodes a JSON array of strings through the same three stages and keeps the items in order,
     * duplicates included. In the fallback, ["a", "b"] becomes "a","b", which splits into "", a,
     * ",", b, and the odd positions give a and b.
     */
    public static List<String> getJsonArray(String parametersInception, String jsonArray) throws IOException {
        List<String> listCustomHeaders = new ArrayList<>();

        Log.logDebug(LOG_TAG, parametersInception + " Json Array received getJsonArray: " + jsonArray);

        try {
            String       postJsonDecode     = "";
            String       jacksonTag         = "Jackson";
            String       gsonTag            = "Gson";
            String       pureJavaTag        = "Pure Java";

            ObjectMapper jsonSingleMap      = new ObjectMapper();
            ObjectMapper objectMapper       = new ObjectMapper();
                         objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Gson         gsonParser         = new GsonBuilder().setPrettyPrinting().create();

            try {
                // First instance with Gson
                listCustomHeaders       = gsonParser.fromJson(jsonArray, new TypeToken<List<String>>(){}.getType());
                postJsonDecode          = gsonTag;

                // Only a list whose items are all blank or "null" is rejected. An empty list
                // passes, and so does a mix of blank and real items.
                checkHeadersArray       (listCustomHeaders);
            } catch (Exception exceptionGson) {
                // Second instance with Jackson
                try{
                    listCustomHeaders   = jsonSingleMap.readValue(jsonArray,  new TypeReference<List<String>>(){});
                    postJsonDecode      = jacksonTag;

                    checkHeadersArray   (listCustomHeaders);
                } catch (Exception exceptionJackson) {
                    // Third Instance with Pure Java
                    String   jsonOnly    = getElementsJsonArray(jsonArray);
                    String   jsonTrim    = normalizeJsonString(jsonOnly);
                    String[] jsonSplit   = jsonTrim.split("\"");
                             jsonSplit   = filterJsonElements(jsonSplit);
                    listCustomHeaders = new ArrayList<>();

                    // Every odd-position token becomes an item, so in this path a non-string
                    // element such as an object contributes its quoted keys and values as separate
                    // items.
                    for ( String s : jsonSplit) {
                        listCustomHeaders.add(s);
                    }

                    postJsonDecode = pureJavaTag;
                    checkHeadersArray       (listCustomHeaders);
                }
            }

            String arrayTrace = "";
            for (String headerJson : listCustomHeaders) {
                arrayTrace += "\narray item: '" + headerJson + "'\n";
            }

            // For input "[]", Gson yields an empty list that passes the check, so this error is
            // logged even though decoding worked.
            if (listCustomHeaders.size() == 0 && jsonArray != null && jsonArray.contains("[") && jsonArray.contains("]")) {
                Log.logError(LOG_TAG, parametersInception + " It could be an error the fact that array of json is empty but json is not empty", null);
            }

            Log.logInfo(LOG_TAG, parametersInception + " Json Array converted: " + arrayTrace);
            Log.logInfo(LOG_TAG, "Decoding method for Json Array: " + postJsonDecode);

        } catch (Exception exception) {
            Log.logError(LOG_TAG, "##Web Server - Exception in getJsonArray: " + exception.getMessage(), exception);
        }

        return listCustomHeaders;
    }

    /**
     * Returns pretty-printed JSON for the map and "" for null. A serialization failure comes back
     * as "##ERROR" followed by the message, not as an exception.
     */
    public static String       getStringFromMap(Map<String, String> map) {
        ObjectMapper jsonSingleMap = new ObjectMapper();
        try {
            if (map == null) {
                return "";
            }
            return jsonSingleMap.writerWithDefaultPrettyPrinter().writeValueAsString(map);
        } catch (Exception ex) {
            return "##ERROR" + ex.getMessage();
        }
    }

    /**
     * Reads with the platform default charset. A System.lineSeparator() follows every line, so the
     * text ends with one even if the file did not. The reader is closed in finally, even if a read
     * throws.
     */
    public static String readFile(String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader (fileName));
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String        line          = reader.readLine();

            while (line != null) {
                stringBuilder.append(line);
                stringBuilder.append(System.lineSeparator());
                line = reader.readLine();
            }
            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The delimiter goes only between items, so (",", [a, b, c]) gives "a,b,c". A null or empty
     * list gives "".
     */
    public static String       joinList(String delimiter, List<String> listToJoin) {

        if (listToJoin != null && listToJoin.size() > 0) {
            StringBuilder nameSb = new StringBuilder();
            for (int i = 0; i < listToJoin.size(); i++) {
                nameSb.append(listToJoin.get(i));
                if (i != listToJoin.size() - 1) {
                    nameSb.append(delimiter);
                }
            }
            return nameSb.toString();
        }
        return "";

    }

    /**
     * Null-safe equality: two nulls are equal, and exactly one null is not.
     */
    public static boolean      isStringEquals(String str1, String str2) {
        if (str1 == null && str2 == null ) {
            return true;
        }
        else if (str1 != null && str2 != null){
            return str1.equals(str2);
        }
        return false;
    }

    /**
     * Null-safe like isStringEquals. Map.equals compares the entries, so insertion order does not
     * matter.
     */
    public static boolean      isMapEquals(Map<String, String> map1, Map<String, String> map2) {
        if (map1 == null && map2 == null ) {
            return true;
        }
        else if (map1 != null && map2 != null){
            return map1.equals(map2);
        }
        return false;
    }

    /**
     * Counts exact char matches, so "a,b,c" with ',' gives 2. A null string gives 0.
     */
    public static int          countChar (String str, char countChar){
        if (str != null) {
            int count = 0;
            for(int i=0; i < str.length(); i++) {
                if(str.charAt(i) == countChar) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Trims, then removes one leading "[" and one trailing "]", each with at most one space
     * inside. For example "[ {x} ]" becomes "{x}". Input shorter than two characters is returned
     * only trimmed.
     */
    private static String      getElementsJsonArray(String jsonArray) {
        String str = "";
        if (jsonArray == null) {
            str = "";
        } else {
            str = jsonArray.trim();
        }

        if (str.length() >= 2) {
            if(str.startsWith("[ ")) {
                str = str.substring(2, str.length());
            }
            if(str.startsWith("[")) {
                str = str.substring(1, str.length());
            }
            if(str.endsWith(" ]")) {
                str = str.substring(0, str.length() - 2);
            }
            if(str.endsWith("]")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    /**
     * Removes newlines and tabs and collapses up to two spaces on either side of a comma between a
     * closing and an opening quote into ",". replaceAll takes a regex, but none of these patterns
     * contains regex metacharacters.
     */
    private static String      normalizeJsonString (String jsonStr) {
        if (jsonStr == null) {
            return "";
        }

        return  jsonStr.trim().
            replaceAll("\n", "").
            replaceAll("\t", "").
            replaceAll("\"  ,\"", "\",\"").
            replaceAll("\",  \"", "\",\"").
            replaceAll("\"  ,  \"", "\",\"").
            replaceAll("\"  , \"", "\",\"").
            replaceAll("\" ,  \"", "\",\"").
            replaceAll("\" , \"", "\",\"").
            replaceAll("\", \"", "\",\"").
            replaceAll("\" ,\"", "\",\"");
    }

    /**
     * After splitting on quotes, the text inside each pair of quotes sits at the odd indices,
     * since index 0 is whatever precedes the first quote, even if that is empty. Only those tokens
     * are kept, trimmed. The passed array is also changed in place.
     */
    private static String[]    filterJsonElements(String[] jsonSplit) {
        List<String> listFixed = new ArrayList<>();
        for ( int i=0; i< jsonSplit.length; i++) {
            if (i % 2 != 0) {
                if (jsonSplit[i] == null) {
                    jsonSplit[i] = "";
                } else {
                    jsonSplit[i] = jsonSplit[i].trim();
                }
                listFixed.add(jsonSplit[i]);
            }
        }
        return listFixed.toArray(new String[0]);
    }

    /**
     * Rejects the list if any header is null or its name is blank once every "null" is removed in
     * any case, so " Null " and "nullnull" both fail. An empty list passes. The exception is the
     * signal that moves getJsonMap to its next stage.
     */
    private static void        checkHeaders (List<Header> listCustomHeaders) throws Exception {
        for (Header h : listCustomHeaders) {

            if (h == null || h.getName() == null || h.getName().trim().toUpperCase().replace("NULL", "").length() == 0) {
                throw new Exception("Name is empty!");
            }
        }
    }

    /**
     * For example ["", "null"] has two blank items out of two and throws, while ["", "a"] passes.
     */
    private static void        checkHeadersArray (List<String> listCustomHeaders) throws Exception {
        int emptyItems = 0;
        for (String h : listCustomHeaders) {
            if (h == null || h.trim().toUpperCase().replace("NULL", "").length() == 0) {
                emptyItems++;
            }
        }

        if(emptyItems > 0 && listCustomHeaders.size() == emptyItems) {
            throw new Exception("Full array is empty!");
        }
    }
}
