/*
 * Parses a single-quoted JSON literal with org.json, reads its name field and prints the object.
 */
package com.alrilor.example.x8.hangzhou.citizencard.test;

import org.json.JSONException;
import org.json.JSONObject;

public class Test {

    public static void main(String args[]){
        JSONObject object=null;
        try {
            object = new JSONObject("{'name':'demo_user'}");
            object.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Prints null if parsing failed.
        System.out.println(object);
    }
}
