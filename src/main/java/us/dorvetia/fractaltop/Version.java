/*
 * Holds the version as display text, exact dotted text and a number.
 */
package us.dorvetia.fractaltop;

class Version {  

  final static String value = "5.1 (for C:\\Program Files\\Eclipse Adoptium\\jdk-25.0.3.9-hotspot\\)";

  final static String exactValue = "5.1.1" ;

  final static double num = 5.1  ;

}
