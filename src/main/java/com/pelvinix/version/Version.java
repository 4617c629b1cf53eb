package com.pelvinix.version;

/**
 * provide information about the current build.
 */
public class Version {

private static final String BUILD_NUMBER="735f";
private static final String PRODUCT_NAME="Stylus Studio 2007 XML Deployment Components";
/**
 * main prints this combined string: the product name, " build ", then the build number.
 */
private static final String FULL_PRODUCT_NAME=PRODUCT_NAME+" build "+BUILD_NUMBER;

/**
 * The private constructor restricts this class to static use.
 */
private Version() {}

public static String getBuildNumber() { return BUILD_NUMBER; }
public static String getProductName() { return PRODUCT_NAME; }

	/** 
	 * main function to print the version information.
	 * @param args command-line arguments 
	 */
	public static void main(String[] args) {
		System.out.println(FULL_PRODUCT_NAME);
	}


}
