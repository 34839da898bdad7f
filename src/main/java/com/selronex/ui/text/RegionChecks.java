/*
 * Classifies the device by the country code of the current configuration locale, comparing it with
 * fixed two-letter codes. gulf also prints the code to standard output before answering.
 */
package com.selronex.ui.text;

import android.content.Context;

final class RegionChecks {

  public static boolean isTurkeyOrEastEurope(Context context) {
    String country = context.getResources().getConfiguration().locale.getCountry();
    return country.equals("TR") || country.equals("CZ") || country.equals("SK") || country.equals("PL");
  }

  public static boolean gulf(Context context) {
    final String country = context.getResources().getConfiguration().locale.getCountry();
    System.out.println("country:" + country);
    return (country.equals("BH") || country.equals("SA") || country.equals("KW") || country.equals("QA")) ? true : false;
  }
}
