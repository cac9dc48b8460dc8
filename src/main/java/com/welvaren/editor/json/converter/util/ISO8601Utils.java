/*
 * Parses an ISO-8601 date string with Jackson's parser from the first character, returning null
 * instead of throwing a ParseException when it does not parse.
 */
package com.welvaren.editor.json.converter.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

public class ISO8601Utils {
   
  public static Date parse(String date) {
    try {
      ParsePosition pos = new ParsePosition(0);
      return com.fasterxml.jackson.databind.util.ISO8601Utils.parse(date, pos);    
    } catch (ParseException e) {
      return null;
    }    
  }
}
