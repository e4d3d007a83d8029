/*
 * Holds one HTTP header. Gson fills it from the capitalised JSON keys, as in
 * [{"Name":"X-A","Value":"1"}].
 */
package com.zalrevex.tools.assistant.server;

import com.google.gson.annotations.SerializedName;

public class Header {

    @SerializedName("Name")
    private String name;
    @SerializedName("Value")
    private String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
